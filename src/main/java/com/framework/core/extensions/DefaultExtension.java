package com.framework.core.extensions;

/** The extension installed when extensions are enabled; it needs no set-up. */
public class DefaultExtension implements Extension {

    @Override
    public void initialize() {
    }
}
