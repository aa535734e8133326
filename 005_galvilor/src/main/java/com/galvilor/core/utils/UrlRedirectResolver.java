package com.galvilor.core.utils;

import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Finds where a stream URL redirects to, and reads the Range header of a player request.
 */
public class UrlRedirectResolver {

    /**
     * Follows the HTTP redirects of {@code url} with a HEAD request and returns the final URL, or
     * {@code url} itself on failure. Blocks, so it must not run on the main thread.
     */
    public static URL resolve(URL url) {
        Request request = new Request.Builder().url(url).head().build();
        try (Response response = ProxyHttpHelper.getInstance().getOkHttpClient().newCall(request).execute()) {
            // OkHttp follows redirects by default, so the request of the final response carries
            // the last URL. A non-2xx status still returns that URL; only an IOException falls
            // back to url.
            return response.request().url().url();
        } catch (IOException e) {
            Logger.w("resolve redirect of " + url + " failed: " + e);
            return url;
        }
    }

    /**
     * Returns the value of the Range header among {@code headers} (name in any case), or null.
     */
    public static String getRangeHeader(Map<String, String> headers) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // If the map holds several case variants of Range, the first one iterated wins.
            if ("range".equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }
}
