/*
 * Sends a catalogue request and adds an If-Modified-Since header when a previous update time was
 * supplied, so the server can answer without a body if nothing changed. The base task's headers
 * are added as well.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.client.framework.http.ConnectionFactory;
import com.client.framework.http.ResponseListener;
import com.client.framework.http.method.HttpMethod;
import com.client.framework.http.response.ResponseParser;
import com.meltario.freeway.android.catalog.WebApiCalls;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

class ConditionalNetworkTask extends NetworkTaskFactory.BaseNetworkTask {

	final NetworkTaskFactory factory;
	final String lastModified;
	
	ConditionalNetworkTask(NetworkTaskFactory factory, HttpMethod type, String url,
			ResponseListener callback,
			List params, ResponseParser postHandler,
			WebApiCalls.RequestOptions settings,
			boolean scheme_check, String lastModified) {
		super(type, url, callback, params, postHandler,
				settings, scheme_check);
		this.factory = factory;
		this.lastModified = lastModified;
	}

	@Override
	protected void addHeaders(Object obj) {
		super.addHeaders(obj);
		ConnectionFactory.HeaderBuilder pub = (ConnectionFactory.HeaderBuilder) obj;
		// A null or empty lastModified, which fetchConfig passes when the fetch is forced, leaves
		// the request unconditional. super.addHeaders runs first, so the base headers are kept in
		// both cases.
		if (!TextUtils.isEmpty(lastModified)) {
			pub
					.addHeader(new BasicNameValuePair(
							"If-Modified-Since",
							lastModified));
		}
	}
	
}
