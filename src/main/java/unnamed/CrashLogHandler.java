/*
 * Logs an uncaught exception through the manager's static logger, with the thread's name as a
 * warning and then the throwable as an error.
 */
package unnamed;

public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(final Thread thread, final Throwable cause) {
        final Logger logger = QuagoManager.logger;
        logger.warn("initialize", "Thread = %s", thread.getName());
        logger.error("initialize", cause);
    }
}
