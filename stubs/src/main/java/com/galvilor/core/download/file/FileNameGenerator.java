// Stand-in for FileNameGenerator of AndroidVideoCache (com.danikula.videocache.file), renamed; no registry serves it.
package com.galvilor.core.download.file;

/**
 * Names the cache file of a URL.
 */
public interface FileNameGenerator {

    String generate(String url);
}
