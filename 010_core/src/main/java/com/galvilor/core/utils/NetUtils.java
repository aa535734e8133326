package com.galvilor.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

    /**
     * "wifi", "mobile", "ethernet" or another lower-case type name of the active network; "" when
     * there is none, the context is null or the state cannot be read. Never null.
     */
    public static String getNetworkState(Context context) {
        if (context == null) {
            return "";
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            // A network that exists but is not connected counts as none.
            if (info == null || !info.isConnected()) {
                return "";
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "wifi";
                case ConnectivityManager.TYPE_MOBILE:
                    return "mobile";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ethernet";
                default:
                    // String.valueOf turns a null type name into "null" instead of throwing.
                    return String.valueOf(info.getTypeName()).toLowerCase();
            }
        } catch (RuntimeException e) {
            return "";
        }
    }
}
