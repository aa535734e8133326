// Stand-in for Md5FileNameGenerator of AndroidVideoCache (com.danikula.videocache.file), renamed; no registry serves it.
package com.galvilor.core.download.file;

import android.text.TextUtils;

import com.galvilor.core.download.ProxyCacheUtils;

/**
 * Names a cache file by the MD5 of its URL, keeping the URL's file extension of up to 4
 * characters.
 */
public class Md5FileNameGenerator implements FileNameGenerator {

    private static final int MAX_EXTENSION_LENGTH = 4;

    @Override
    public String generate(String url) {
        String extension = getExtension(url);
        String name = ProxyCacheUtils.computeMD5(url);
        return TextUtils.isEmpty(extension) ? name : name + "." + extension;
    }

    private String getExtension(String url) {
        int dotIndex = url.lastIndexOf('.');
        int slashIndex = url.lastIndexOf('/');
        return dotIndex != -1 && dotIndex > slashIndex && dotIndex + 2 + MAX_EXTENSION_LENGTH > url.length()
                ? url.substring(dotIndex + 1) : "";
    }
}
