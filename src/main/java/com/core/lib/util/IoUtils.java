package com.core.lib.util;

import android.content.Intent;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {

    private IoUtils() {
    }

    /** Closes c, ignoring null and any IOException from close(). */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /** Hook for an intent a receiver got; it has nothing to do. */
    public static void handleIntent(Intent intent) {
    }
}
