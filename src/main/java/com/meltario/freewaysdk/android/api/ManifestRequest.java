/*
 * Request used by postManifest. It keeps the base headers and adds a fixed Via header only when
 * ADD_VIA_HEADER is true in the shared ConfigStore. The flag is read on every addHeaders call, so
 * a config change applies to the next request built.
 */
package com.meltario.freewaysdk.android.api;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import com.client.framework.http.ConnectionFactory;
import com.client.framework.http.ResponseListener;
import com.client.framework.http.method.HttpMethod;
import com.client.framework.http.response.ResponseParser;
import com.meltario.freewaysdk.android.base.ConfigStore;
import com.meltario.freewaysdk.android.utils.Logger;

final class ManifestRequest extends ApiRequests.ApiRequest
{
	ManifestRequest(HttpMethod method, String url, ResponseListener listener, List params, ResponseParser parser, boolean appendRegId)
	{
		super(method, url, listener, params, parser, appendRegId);
	}

	@Override
	protected void addHeaders(Object target)
	{
		super.addHeaders(target);
		// The framework must pass a ConnectionFactory.HeaderBuilder; any other object makes this
		// cast throw ClassCastException.
		ConnectionFactory.HeaderBuilder requestBuilder = (ConnectionFactory.HeaderBuilder)target;
		if (ApiRequests.config.getBoolean(ConfigStore.ConfigKey.ADD_VIA_HEADER))
		{
			Logger.log(ApiRequests.logTag, "");
			requestBuilder.addHeader(new BasicNameValuePair("Via", "gateway.carrier.example"));
		}
	}
}
