// Stand-in for EmptyHeadersInjector of AndroidVideoCache (com.danikula.videocache.headers), renamed; no registry serves it.
package com.galvilor.core.download.headers;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds no headers.
 */
public class EmptyHeadersInjector implements HeaderInjector {

    @Override
    public Map<String, String> addHeaders(String url) {
        return new HashMap<>();
    }
}
