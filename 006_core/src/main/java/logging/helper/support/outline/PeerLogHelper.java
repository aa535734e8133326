package logging.helper.support.outline;

import com.orhanobut.logger.Logger;

/**
 * Logs a built prefix followed by a text at debug level.
 */
public final class PeerLogHelper {

    private PeerLogHelper() {
    }

    public static void log(StringBuilder prefix, String text) {
        // Plain concatenation, so a null prefix or text prints as "null".
        Logger.d(prefix + text);
    }
}
