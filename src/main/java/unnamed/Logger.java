/*
 * Writes log lines tagged with the logger's name, each message prefixed by the calling method's
 * name. Every level method passes its priority through one filter, LoggerFactory.isLoggable,
 * before anything is formatted. error() and log() append the stack trace of a given throwable.
 */
package unnamed;

import android.util.Log;

/**
 * Writes "method: message" lines under its name through android.util.Log, for each priority that
 * LoggerFactory.isLoggable allows.
 */
public final class Logger {
    public final String name;

    public Logger(String name) {
        this.name = name;
    }

    public void verbose(String method, String format, Object... args) {
        print(Log.VERBOSE, method, format, args);
    }

    public void debug(String method, String format, Object... args) {
        print(Log.DEBUG, method, format, args);
    }

    public void info(String method, String format, Object... args) {
        print(Log.INFO, method, format, args);
    }

    /** A notice is an info line worth a second look. */
    public void notice(String method, String format, Object... args) {
        // Shares the info priority, so a filter on priority cannot tell notices from info lines.
        print(Log.INFO, method, format, args);
    }

    public void warn(String method, String format, Object... args) {
        print(Log.WARN, method, format, args);
    }

    public void error(String method, Throwable cause) {
        // The message is the throwable's string form, and its stack trace follows on the next
        // lines.
        log(Log.ERROR, method, String.valueOf(cause), cause);
    }

    public void log(int priority, String method, String message, Throwable cause) {
        // Checked before building the message, so filtered calls cost no string work.
        if (!LoggerFactory.isLoggable(priority)) return;
        Log.println(priority, name, method + ": " + message
                + (cause == null ? "" : "\n" + Log.getStackTraceString(cause)));
    }

    private void print(int priority, String method, String format, Object... args) {
        if (!LoggerFactory.isLoggable(priority)) return;
        // Formatting happens only when arguments are given, so info("m", "100%") prints "m: 100%"
        // instead of failing on a lone percent sign.
        Log.println(priority, name, method + ": " + (args.length == 0 ? format : String.format(format, args)));
    }
}
