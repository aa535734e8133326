package app.net.http.util;

import com.galvilor.core.utils.ProxyHttpHelper;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks an origin about a URL without loading its body.
 */
public class HttpHelper {

    /**
     * Sends a HEAD request over the shared client, so the response carries the headers only and
     * holds no body to close.
     *
     * @param retries   further tries after a network failure
     * @param timeoutMs connect and read timeout of each try
     * @throws IOException the last failure, when every try failed
     */
    public static Response request(String url, int retries, int timeoutMs) throws IOException {
        // newBuilder keeps the shared client's pool and settings; only the timeouts change for
        // this request.
        OkHttpClient client = ProxyHttpHelper.getInstance().getOkHttpClient().newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        Request request = new Request.Builder().url(url).head().build();
        // Makes retries + 1 tries in all; for example, retries 2 gives three tries. Only an
        // IOException leads to another try; an HTTP error status is returned as a response.
        for (int attempt = 0; ; attempt++) {
            try {
                return client.newCall(request).execute();
            } catch (IOException e) {
                Logger.w("HttpHelper request " + url + " failed: " + e.getMessage());
                if (attempt >= retries) {
                    throw e;
                }
            }
        }
    }
}
