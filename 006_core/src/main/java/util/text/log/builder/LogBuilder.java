package util.text.log.builder;

/**
 * Builds a log line; a thin StringBuilder wrapper. With more than one part, create joins them
 * into the line at once.
 */
public final class LogBuilder {

    private final StringBuilder builder;

    private LogBuilder(String start) {
        builder = new StringBuilder(start);
    }

    public static LogBuilder create(String text) {
        return new LogBuilder(text);
    }

    public static String create(Object first, Object... rest) {
        StringBuilder line = new StringBuilder(String.valueOf(first));
        for (Object part : rest) {
            line.append(part);
        }
        return line.toString();
    }

    public LogBuilder append(Object value) {
        builder.append(value);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
