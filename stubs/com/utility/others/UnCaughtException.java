/*
 * Stand-in for the in-house com.utility library, which no registry serves: the uncaught-exception
 * handler that UtilsLib.preventCrashError installs; it logs the crash and hands it on.
 */
package com.utility.others;

import android.util.Log;

public class UnCaughtException implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler next;

    public UnCaughtException(Thread.UncaughtExceptionHandler next) {
        this.next = next;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(UnCaughtException.class.getName(), "Uncaught exception in " + thread.getName(), throwable);
        if (next != null) next.uncaughtException(thread, throwable);
    }
}
