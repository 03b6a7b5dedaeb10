package com.framework.core.extensions;

/** Configuration passed with an extension's registration; it carries no settings. */
public class ExtensionOptions {
}
