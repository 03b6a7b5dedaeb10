package com.core.lib.util;

import android.util.Log;

/**
 * Static logger over {@link android.util.Log}. The level is a threshold: {@link Level#VERBOSE}
 * writes every line, {@link Level#DEFAULT} only warnings, errors and exceptions, and
 * {@link Level#SILENT} nothing.
 */
public final class Logger {

    public enum Level {
        VERBOSE,
        DEFAULT,
        SILENT
    }

    private static final String EXCEPTION_TAG = "Logger";

    private static volatile Level level = Level.DEFAULT;

    private Logger() {
    }

    public static void setLevel(Level newLevel) {
        level = newLevel;
    }

    public static void log(String tag, String msg) {
        if (level == Level.VERBOSE) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        if (level == Level.VERBOSE) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (level == Level.VERBOSE) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void warn(String tag, String msg) {
        if (level != Level.SILENT) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        if (level != Level.SILENT) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void logException(Throwable t) {
        if (level != Level.SILENT) {
            Log.e(EXCEPTION_TAG, String.valueOf(t), t);
        }
    }
}
