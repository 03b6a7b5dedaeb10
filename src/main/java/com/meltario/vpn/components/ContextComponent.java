package com.meltario.vpn.components;

import android.content.Context;

import com.core.lib.service.ServiceLocator;

/**
 * Holds the context the VPN library's components were installed with.
 */
public class ContextComponent implements ServiceLocator.ServiceModule {

    private final Context context;

    public ContextComponent(Context context) {
        this.context = context;
    }

    @Override
    public void initialize() {
    }
}
