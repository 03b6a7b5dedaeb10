package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.core.service.registry.ServiceLocator;
import com.meltario.freeway.android.AppSettings;

public class ConfigFragment extends Fragment {
    protected AppSettings config;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // config is null until a() has run; subclasses read it only afterwards.
        config = (AppSettings) ServiceLocator.get(AppSettings.class);
    }
}
