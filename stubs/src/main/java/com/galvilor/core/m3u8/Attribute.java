// Stand-in for open-m3u8's Attribute (com.iheartradio.m3u8), renamed; only named by the part's unused AttributeParser.
package com.galvilor.core.m3u8;

public class Attribute {
}
