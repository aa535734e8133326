// Stand-in for Config of AndroidVideoCache (com.danikula.videocache), renamed and extended; no registry serves it.
package com.galvilor.core.download;

import com.galvilor.core.download.file.DiskUsage;
import com.galvilor.core.download.file.FileNameGenerator;
import com.galvilor.core.download.headers.HeaderInjector;
import com.galvilor.core.download.sourcestorage.SourceInfoStorage;

import java.io.File;

/**
 * Where and how sources are cached: the cache directory, the names of the cache files, the disk
 * limit, the source info storage and the extra request headers.
 */
public class Config {

    private final File cacheRoot;
    private final FileNameGenerator fileNameGenerator;
    public final DiskUsage diskUsage;
    public final SourceInfoStorage sourceInfoStorage;
    public final HeaderInjector headerInjector;

    /**
     * @param extra a sixth value that the SDK's copy of the library takes (the SDK passes 0);
     *              what that copy did with it is not known, and nothing here reads it
     */
    public Config(File cacheRoot, FileNameGenerator fileNameGenerator, DiskUsage diskUsage,
                  SourceInfoStorage sourceInfoStorage, HeaderInjector headerInjector, long extra) {
        this.cacheRoot = cacheRoot;
        this.fileNameGenerator = fileNameGenerator;
        this.diskUsage = diskUsage;
        this.sourceInfoStorage = sourceInfoStorage;
        this.headerInjector = headerInjector;
    }

    /**
     * The file that holds the completed cache of url.
     */
    public File generateCacheFile(String url) {
        return new File(cacheRoot, fileNameGenerator.generate(url));
    }
}
