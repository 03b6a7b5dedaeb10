package com.core.framework.app;

import android.app.Application;
import android.content.Context;

import com.core.lib.app.ContextProvider;

/** Application base class: the application context is available before subclasses set up. */
public abstract class BaseApplication extends Application {

    @Override
    public void onCreate() {
        ContextProvider.init(this);
        super.onCreate();
    }

    public static Context getAppContext() {
        return ContextProvider.getContext();
    }
}
