/*
 * Writes one section of a playlist through the given tag writer.
 */
package com.galvilor.core.m3u8;

import com.galvilor.core.m3u8.data.Playlist;

interface SectionWriter {
  void write(TagWriter builder, Playlist playlist);
}
