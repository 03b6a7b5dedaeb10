package com.framework.core.extensions;

import com.core.lib.service.ServiceLocator;

/** An optional component installed through the ServiceLocator. */
public interface Extension extends ServiceLocator.ServiceModule {
}
