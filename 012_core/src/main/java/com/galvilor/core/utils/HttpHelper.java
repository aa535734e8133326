package com.galvilor.core.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttpClient shared by the tracker client, the segment loader and the playlist
 * parser.
 */
public class HttpHelper {

    private static final HttpHelper instance = new HttpHelper();
    /**
     * One client, so all callers share its connection pool and dispatcher. The timeouts are 10 s
     * to connect and 30 s per read.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static HttpHelper getInstance() {
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
