/*
 * Parses input into a Playlist and tells whether input remains to be read.
 */
package com.galvilor.core.m3u8;

import com.galvilor.core.m3u8.data.Playlist;

interface IPlaylistParser {
  Playlist parse();

  boolean isAvailable();
}
