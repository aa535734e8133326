// Stand-in for ProxyCacheException of AndroidVideoCache (com.danikula.videocache), renamed; no registry serves it.
package com.galvilor.core.download;

/**
 * A source or proxy failure. Unchecked here (upstream it is checked), because the SDK's sources
 * throw it from methods that do not declare it.
 */
public class ProxyCacheException extends RuntimeException {

    public ProxyCacheException(String message) {
        super(message);
    }
}
