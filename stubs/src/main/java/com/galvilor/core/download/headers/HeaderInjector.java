// Stand-in for HeaderInjector of AndroidVideoCache (com.danikula.videocache.headers), renamed; no registry serves it.
package com.galvilor.core.download.headers;

import java.util.Map;

/**
 * Supplies extra headers for the requests made for a URL.
 */
public interface HeaderInjector {

    Map<String, String> addHeaders(String url);
}
