// Stand-in for open-m3u8's ParseException (com.iheartradio.m3u8), renamed; its factory is package-private there.
package com.galvilor.core.m3u8;

public class ParseException extends Exception {

    public final ParseExceptionType type;
    private final String detail;
    private String input;

    private ParseException(ParseExceptionType type, String detail) {
        this.type = type;
        this.detail = detail;
    }

    public static ParseException create(ParseExceptionType type, String detail) {
        return new ParseException(type, detail);
    }

    /**
     * The message names the tag and the line it was found in.
     */
    public static ParseException create(ParseExceptionType type, String tag, String line) {
        return new ParseException(type, tag + " - " + line);
    }

    public String getInput() {
        return input;
    }

    /**
     * The text read up to the error.
     */
    public void setInput(String input) {
        this.input = input;
    }

    @Override
    public String getMessage() {
        return detail == null ? type.message : type.message + ": " + detail;
    }
}
