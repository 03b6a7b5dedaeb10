/*
 * Opens sockets for the HTTP framework. initialize must run before createSocket, because it
 * fetches the ConfigStore and DomainCacheManager that updateDomainIp uses. A request with a proxy
 * gets a socket tunnelled through that proxy. Any other request gets a TLS or plain socket that is
 * prepared and connected directly. Before connecting, the target's resolved address is compared
 * with the stored API endpoint IP so that DomainCacheManager learns of changes.
 */
package com.meltario.freewaysdk.android.api;

import com.client.framework.http.ConnectionFactory;
import com.client.framework.http.ProxyAddress;
import com.client.framework.http.Request;
import com.core.lib.service.ServiceLocator;
import com.meltario.freewaysdk.android.base.BuildInfo;
import com.meltario.freewaysdk.android.base.ConfigStore;
import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.freewaysdk.android.base.NetworkTimeouts;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.StringUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.util.Map;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class ProxySocketFactory extends ConnectionFactory
{
	private ConfigStore config;
	private static final String logTag = BuildInfo.userAgent + StringUtils.decode("");
	private DomainCacheManager domainCache;


	@Override
	public void initialize()
	{
		this.config = ServiceLocator.get(ConfigStore.class);
		this.domainCache = ServiceLocator.get(DomainCacheManager.class);
	}

	@Override
	protected Socket createSocket(URI uri, Request<?> request)
		throws IOException
	{
		Socket socket;
		if (request.usesProxy())
		{
			ProxyAddress proxy = request.getProxy();
			socket = tunnelThroughProxy(new Socket(proxy.getHost(), proxy.getPort()), uri.getHost(), getPort(uri));
			// A null result from the tunnel is turned into an IOException, so the proxy path
			// returns either a socket or an exception.
			if(socket == null)
			{
				throw new IOException("Unable to open socket");
			}
		}
		else
		{
			// The enum name is compared without regard to case, so "https" gets a TLS socket and
			// any other scheme gets a plain channel socket.
			if(Scheme.HTTPS.name().equalsIgnoreCase(uri.getScheme()))
			{
				socket = SSLSocketFactory.getSocketFactory().createSocket();
				socket.setKeepAlive(false);
			}
			else
			{
				socket = SocketChannel.open().socket();
			}
			// The cache update runs before connect, so a changed address is recorded even if the
			// connection then fails.
			if(updateDomainIp(new InetSocketAddress(uri.getHost(), getPort(uri))))
			{
				Logger.log(logTag, "");
			}
			prepareSocket(request, uri, socket);
			// The host is resolved again for the connect, using the configured connect timeout.
			socket.connect(new InetSocketAddress(uri.getHost(), getPort(uri)), NetworkTimeouts.getConnectTimeout());
		}

		return socket;
	}

	// Stores a changed API address in the domain cache; returns true if the cache was updated
	private boolean updateDomainIp(InetSocketAddress address)
	{
		boolean retval  = false;
		// A host that did not resolve has no address; connect then fails with an IOException.
		if (address.isUnresolved())
		{
			return retval;
		}
		String server_IP = this.config.getString(ConfigStore.ConfigKey.API_ENDPOINT_IP);
		String server_IP_new = address.getAddress().getHostAddress();
		String serverHost_new = address.getAddress().getHostName();

		if (server_IP != null && !server_IP.equalsIgnoreCase(server_IP_new))
		{
			Map resolvedHost = domainCache.getResolvedIps();
			boolean update = false;
			// The API host itself always updates the cache, without touching the resolved map.
			// Another host updates only if it is absent from the map or mapped to a different
			// address, and its map entry is overwritten in place.
			if(serverHost_new.equalsIgnoreCase(ApiEndpoints.getHostName()))
			{
				update = true;
				retval = true;

			}
			else if(resolvedHost != null)
			{
				if(!resolvedHost.containsKey(serverHost_new) || !((String)resolvedHost.get(serverHost_new)).equalsIgnoreCase(server_IP_new))
				{
					resolvedHost.put(serverHost_new, server_IP_new);
					update = true;
					retval = true;
				}
			}

			if(update)
			{
				// The name taken from the socket address, not the one from the resolved
				// InetAddress, is stored with the new address.
				domainCache.updateIP(DomainCacheManager.SERVER_TYPE.API, address.getHostName(), server_IP_new);
			}
		}

		return retval;
	}

	private static enum Scheme
	{
		HTTP,  HTTPS;
	}
}
