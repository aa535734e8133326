// Stand-in for open-m3u8's Encoding (com.iheartradio.m3u8), renamed.
package com.galvilor.core.m3u8;

public enum Encoding {
    UTF_8("utf-8");

    private final String value;

    Encoding(String value) {
        this.value = value;
    }

    /**
     * The charset name.
     */
    public String getValue() {
        return value;
    }
}
