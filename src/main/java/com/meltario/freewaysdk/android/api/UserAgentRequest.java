/*
 * Request used by postNetworkInfo. Its addHeaders sets User-Agent to "Android " plus the OS
 * release, for example "Android 13". Because it does not call super.addHeaders, any headers
 * ApiRequest adds are not sent with it.
 */
package com.meltario.freewaysdk.android.api;

import android.os.Build;

import com.client.framework.http.ConnectionFactory;
import com.client.framework.http.ResponseListener;
import com.client.framework.http.method.HttpMethod;
import com.client.framework.http.response.ResponseParser;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

final class UserAgentRequest extends ApiRequests.ApiRequest
{
	UserAgentRequest(HttpMethod method, String url, ResponseListener listener, List params, ResponseParser parser, boolean appendRegId)
	{
		super(method, url, listener, params, parser, appendRegId);
	}

	@Override
	protected void addHeaders(Object target)
	{
		((ConnectionFactory.HeaderBuilder)target).addHeader(new BasicNameValuePair("User-Agent", "Android " + Build.VERSION.RELEASE));
	}
}
