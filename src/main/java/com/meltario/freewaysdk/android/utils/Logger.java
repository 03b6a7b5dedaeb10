package com.meltario.freewaysdk.android.utils;

import android.util.Log;

import com.meltario.freewaysdk.android.LogLevel;

/**
 * The SDK's log. Messages are written as given, followed by their extra values; nothing is
 * decoded. {@link LogLevel#NONE} writes nothing, {@link LogLevel#ERROR} only errors and
 * exceptions, {@link LogLevel#DEBUG} everything.
 */
public final class Logger {

    private static final String EXCEPTION_TAG = "FreewaySDK";

    private static volatile LogLevel level = LogLevel.ERROR;

    private Logger() {
    }

    public static void setLevel(LogLevel newLevel) {
        level = newLevel;
    }

    public static void debug(String tag, String msg, Object... extra) {
        if (level == LogLevel.DEBUG) {
            Log.d(tag, text(msg, extra));
        }
    }

    public static void log(String tag, String msg, Object... extra) {
        if (level == LogLevel.DEBUG) {
            Log.d(tag, text(msg, extra));
        }
    }

    public static void logDetail(String tag, String msg, Object... extra) {
        if (level == LogLevel.DEBUG) {
            Log.v(tag, text(msg, extra));
        }
    }

    public static void logValue(String tag, String msg, Object... extra) {
        if (level == LogLevel.DEBUG) {
            Log.d(tag, text(msg, extra));
        }
    }

    public static void warn(String tag, String msg, Object... extra) {
        if (level == LogLevel.DEBUG) {
            Log.w(tag, text(msg, extra));
        }
    }

    public static void error(String tag, String msg, Object... extra) {
        if (level != LogLevel.NONE) {
            Log.e(tag, text(msg, extra));
        }
    }

    public static void logError(String tag, String msg) {
        if (level != LogLevel.NONE) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void logError(Throwable t) {
        if (level != LogLevel.NONE) {
            Log.e(EXCEPTION_TAG, String.valueOf(t), t);
        }
    }

    public static void logException(Throwable t) {
        logError(t);
    }

    private static String text(String msg, Object[] extra) {
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        if (extra != null) {
            for (Object o : extra) {
                sb.append(o);
            }
        }
        return sb.toString();
    }
}
