package com.core.lib.app;

import android.content.Context;

/** Holds the application context for code that has no Context of its own. */
public final class ContextProvider {

    private static volatile Context context;

    private ContextProvider() {
    }

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    /** The application context, or null before {@link #init(Context)}. */
    public static Context getContext() {
        return context;
    }
}
