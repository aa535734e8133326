/*
 * Base for playlist parsers: wraps the raw bytes in a LineReader decoded with the given encoding,
 * and reports input as available while that reader has lines left.
 */
package com.galvilor.core.m3u8;

import com.iheartradio.m3u8.Encoding;

abstract class AbstractPlaylistParser implements IPlaylistParser {
  protected final LineReader reader;
  protected final Encoding encoding;

  AbstractPlaylistParser(byte[] byteSource, Encoding encoding) {
    this.reader = new LineReader(byteSource, encoding);
    this.encoding = encoding;
  }

  @Override
  public boolean isAvailable() {
    return reader.hasNext();
  }
}
