package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;

public class ConfigFragment extends Fragment {
    protected AppSettings config;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // config is null until onCreate() has run; subclasses read it only afterwards.
        config = ServiceLocator.get(AppSettings.class);
    }
}
