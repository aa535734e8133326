/*
 * A section writer bound to one tag name.
 */
package com.galvilor.core.m3u8;

interface IExtTagWriter extends SectionWriter {
  String getTag();
}
