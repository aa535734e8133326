package strings.helper.support.outline;

/**
 * Builds a log line; a thin StringBuilder wrapper.
 */
public final class LogBuilder {

    private final StringBuilder builder;

    private LogBuilder(String start) {
        builder = new StringBuilder(start);
    }

    public static LogBuilder start(String text) {
        return new LogBuilder(text);
    }

    public static String concat(String text, Object value) {
        return text + value;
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
