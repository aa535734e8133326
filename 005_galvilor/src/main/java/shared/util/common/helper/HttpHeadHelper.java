package shared.util.common.helper;

import com.galvilor.core.utils.ProxyHttpHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpHeadHelper {

    /**
     * Asks for the headers of url with a HEAD request (Content-Length, Content-Type,
     * Accept-Ranges), trying up to retries times.
     *
     * @param timeoutMs connect and read timeout of each try
     * @return the response, which has no body
     * @throws IOException the failure of the last try
     */
    public static Response fetchResponse(String url, int retries, int timeoutMs) throws IOException {
        // newBuilder shares the pooled client's connections but keeps these timeouts to this copy,
        // so other users of the shared client keep theirs.
        OkHttpClient client = ProxyHttpHelper.getInstance().getOkHttpClient().newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        Request request = new Request.Builder().url(url).head().build();
        // Only thrown if no try runs, which the Math.max below prevents.
        IOException failure = new IOException("no try made for " + url);
        // A retries of 0 or less still makes one try.
        for (int i = 0; i < Math.max(1, retries); i++) {
            try {
                // Any HTTP answer, 404 included, is returned without another try; only an
                // IOException leads to a retry. The caller closes the response.
                return client.newCall(request).execute();
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }
}
