/*
 * A line parser bound to one tag name that tells whether the tag carries data.
 */
package com.galvilor.core.m3u8;

interface IExtTagParser extends LineParser {
  String getTag();

  boolean hasData();
}
