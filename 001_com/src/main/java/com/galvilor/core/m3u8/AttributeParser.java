/*
 * Applies one parsed tag attribute to a builder, given the shared parse state.
 */
package com.galvilor.core.m3u8;

interface AttributeParser<Builder> {
  void parse(
      Attribute attributeData, Builder builder, ParseState parseState)
      throws ParseException;
}
