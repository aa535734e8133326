/*
 * Parse state that accepts unknown tags and start data; setters return itself for chaining.
 */
package com.galvilor.core.m3u8;

import com.iheartradio.m3u8.data.StartData;

import java.util.List;

interface PlaylistParseState<T> extends IParseState<T> {
  PlaylistParseState<T> setUnknownTags(List<String> tags);
  PlaylistParseState<T> setStartData(StartData startData);
}
