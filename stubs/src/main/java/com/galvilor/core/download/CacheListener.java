// Stand-in for CacheListener of AndroidVideoCache (com.danikula.videocache), renamed; no registry serves it.
package com.galvilor.core.download;

/**
 * Listener of cache progress. The SDK only keeps a list of them and calls none of its methods,
 * so none are declared here.
 */
public interface CacheListener {
}
