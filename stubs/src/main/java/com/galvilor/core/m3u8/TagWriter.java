// Stand-in for open-m3u8's TagWriter (com.iheartradio.m3u8), renamed; only named by the part's unused SectionWriter.
package com.galvilor.core.m3u8;

public class TagWriter {
}
