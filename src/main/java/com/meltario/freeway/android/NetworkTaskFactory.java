/*
 * Implements WebApiCalls.ApiClient by wrapping each call in a BaseNetworkTask. fetchConfig builds
 * the catalogue URL, adds a sandbox key parameter in sandbox mode, and returns a
 * ConditionalNetworkTask carrying the last catalogue update time unless the fetch is forced. The
 * task constructors route through the proxy when the options allow it and append the auth token
 * parameter when required, and addHeaders supplies locale and platform headers.
 */
package com.meltario.freeway.android;

import android.content.Context;

import com.client.framework.http.ConnectionFactory;
import com.client.framework.http.Request;
import com.client.framework.http.ResponseListener;
import com.client.framework.http.method.HttpMethod;
import com.client.framework.http.response.ResponseParser;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.catalog.ApiEndpoints;
import com.meltario.freeway.android.catalog.WebApiCalls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Creates the network tasks used by WebApiCalls; initialize() has nothing to prepare.
 */
public class NetworkTaskFactory implements WebApiCalls.ApiClient {

	@Override
	public void initialize() {
	}

	/**
	 * The extra flag goes to Request's six-argument constructor; the overload below uses the
	 * five-argument one.
	 */
	@Override
	public Request<JSONObject> execute(HttpMethod method, String path,
			ResponseListener<JSONObject> responseHandler,
			List<BasicNameValuePair> postParameters,
			ResponseParser<JSONObject> parser,
            WebApiCalls.RequestOptions requestConfig, boolean non_proxy_fetch) {

		return new BaseNetworkTask(method, path, responseHandler,
				postParameters, parser, requestConfig, non_proxy_fetch);
	}

	@Override
	public Request<JSONObject> execute(HttpMethod method, String path,
								 ResponseListener<JSONObject> responseHandler,
								 List<BasicNameValuePair> postParameters,
								 ResponseParser<JSONObject> parser,
								 WebApiCalls.RequestOptions requestConfig) {

		return new BaseNetworkTask(method, path, responseHandler,
				postParameters, parser, requestConfig);
	}

	@Override
	public Request<JSONObject> fetchConfig(
			final ResponseListener<JSONObject> responseHandler,
			final Context context, boolean forceFetchFile,
			WebApiCalls.RequestOptions requestConfig, boolean scheme_check) {
		// The URL is the scheme, then the base address built from settings, then
		// "getContentCatalogue".
		String path = ApiEndpoints.getScheme(true) + ApiEndpoints.buildUrl(requestConfig.settings) + "getContentCatalogue";
		Logger.debug( "NetworkTaskManager","FIRING :" + path);
		List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
		// With forceFetchFile true, lastModified is null, no If-Modified-Since header is sent, and
		// the full catalogue is requested.
		String lastModified = forceFetchFile ? null : requestConfig.settings.getString(AppSettings.ConfigKey.LAST_CATALOG_UPDATE_TIME, true);
		// The sandbox key is added only when the IS_SANDBOX_KEY setting is true.
		if (requestConfig.settings.getBoolean(AppSettings.ConfigKey.IS_SANDBOX_KEY, true)) {
			postParameters.add(new BasicNameValuePair("sandboxKey",requestConfig.settings.getString(AppSettings.ConfigKey.SANDBOX_KEY, true)));
		}
		// Uses the shared WebApiCalls.responseParser rather than a caller-supplied parser.
		return new ConditionalNetworkTask(this, HttpMethod.GET, path, responseHandler, postParameters, WebApiCalls.responseParser, requestConfig, scheme_check, lastModified);
	}

    public static class BaseNetworkTask extends Request<JSONObject> {

        public BaseNetworkTask(HttpMethod type, String url,
                               ResponseListener<JSONObject> responseHandler,
                               List<BasicNameValuePair> postParamters,
                               ResponseParser<JSONObject> postHandler,
                               WebApiCalls.RequestOptions  requestConfig) {
            super(type, url, responseHandler, postParamters, postHandler);
            Logger.debug( "NetworkTaskManager", "BaseNetworkTask: "
                    + url + "\nVia Proxy: " + requestConfig.cacheable+" Need Auth: "+requestConfig.requiresAuth);
            // The proxy is set only when the options mark the request cacheable and FontProvider
            // reports a proxy.
            if (requestConfig.cacheable && FontProvider.isProxyAvailable()) {
                setProxy(FontProvider.getProxy());
            }
            // The token is appended to the caller's list itself, so the list must be non-null when
            // auth is required, and reusing one list for two tasks adds the token twice.
            addAuthToken(postParamters, requestConfig);
        }

        public BaseNetworkTask(HttpMethod type, String url,
                               ResponseListener<JSONObject> responseHandler,
                               List<BasicNameValuePair> postParamters,
                               ResponseParser<JSONObject> postHandler,
                               WebApiCalls.RequestOptions  requestConfig, boolean non_proxy) {
            // Same as the five-argument constructor, except that non_proxy is passed on to
            // Request.
            super(type, url, responseHandler, postParamters, postHandler, non_proxy);
            Logger.debug("NetworkTaskManager", "BaseNetworkTask: "
                    + url + "\nVia Proxy: " + requestConfig.cacheable+" Need Auth: "+requestConfig.requiresAuth);
            if (requestConfig.cacheable && FontProvider.isProxyAvailable()) {
                setProxy(FontProvider.getProxy());
            }
            addAuthToken(postParamters, requestConfig);

        }

        /**
         * obj must be a ConnectionFactory.HeaderBuilder or the cast throws. x-tf-access is sent only when
         * isTfAccessEnabled() is true.
         */
        @Override
        protected void addHeaders(Object obj) {
            ConnectionFactory.HeaderBuilder pub = (ConnectionFactory.HeaderBuilder) obj;
            if (isTfAccessEnabled()) {
                pub.addHeader(new BasicNameValuePair("x-tf-access", "yes"));
            }
            // accept-language and platform are sent on every request; subclasses such as
            // ConditionalNetworkTask call super first and then add their own headers.
            pub.addHeader(new BasicNameValuePair("accept-language", Utils.getCurrentLocale()));
            pub.addHeader(new BasicNameValuePair("platform", "ANDROID"));
        }

        /**
         * Runs from both constructors, before any subclass constructor body, so an override cannot
         * rely on subclass fields.
         */
        protected void addAuthToken(List<BasicNameValuePair> postParamters, WebApiCalls.RequestOptions requestConfig
        ){
            // The token is read from settings when the task is built, not when it is sent.
            if (requestConfig.requiresAuth) {
                postParamters.add(new BasicNameValuePair("token",
                        requestConfig.settings.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true)));
            }
        }
    }

}
