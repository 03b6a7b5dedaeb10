package com.core.framework.network;

import com.client.framework.http.ConnectionFactory;

/** The app's connection factory: direct or proxy-tunnelled sockets, as the base class makes them. */
public class NetworkClientImpl extends ConnectionFactory {
}
