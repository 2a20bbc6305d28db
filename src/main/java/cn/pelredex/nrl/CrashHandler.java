/*
 * Saves a crash report for each uncaught exception and then passes the exception to the handler
 * installed before it, so the usual crash behaviour still follows. A failure while saving the
 * report is swallowed so that it cannot replace the original error.
 */
package cn.pelredex.nrl;

import android.content.Context;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            CrashReporter.saveReport(context, thread, error);
        } catch (Throwable ignored) {
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, error);
        }
    }
}
