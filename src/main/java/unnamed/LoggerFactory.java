package unnamed;

import android.util.Log;

/** Hands out the library's loggers; what is logged follows the system's level for the tag "Quago". */
public final class LoggerFactory {
    public static final String TAG = "Quago";

    private LoggerFactory() {}

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public static boolean isLoggable(int priority) {
        return Log.isLoggable(TAG, priority);
    }
}
