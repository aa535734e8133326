/*
 * Parses one playlist line, recording what it finds in the shared parse state.
 */
package com.galvilor.core.m3u8;

interface LineParser {
  void parse(String line, ParseState parseState) throws ParseException;
}
