/*
 * Parse state that builds the finished playlist object from what was parsed.
 */
package com.galvilor.core.m3u8;

interface IParseState<T> {
  T buildPlaylist() throws ParseException;
}
