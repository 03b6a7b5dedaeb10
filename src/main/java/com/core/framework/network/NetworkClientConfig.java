package com.core.framework.network;

/** Registration config of {@link NetworkClientImpl}; it carries no settings. */
public class NetworkClientConfig {
}
