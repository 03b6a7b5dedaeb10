/*
 * Sends the SDK's backend calls. Each public method builds a URL from ApiEndpoints, adds form
 * parameters or a JSON body, and wraps them in an ApiRequest subclass that decides the extra
 * headers. It then submits the request to one shared RequestQueue and returns the WebResponse,
 * parsed by the shared JsonResponseParser. Callers must handle the InterruptedException that
 * submit can throw. The https scheme is used by most calls, plain http by postManifest and
 * verifyManifest, and a fixed URL by postProxyAuthorization.
 */
package com.meltario.freewaysdk.android.api;

import android.text.TextUtils;

import com.client.framework.http.Request;
import com.core.lib.net.WebResponse;
import com.client.framework.http.RequestQueue;
import com.client.framework.http.ResponseListener;
import com.client.framework.http.method.HttpMethod;
import com.client.framework.http.response.ResponseParser;
import com.core.lib.service.ServiceLocator;
import com.meltario.freewaysdk.android.base.BuildInfo;
import com.meltario.freewaysdk.android.base.ConfigStore;
import com.meltario.freewaysdk.android.base.NetworkStateManager;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ApiRequests
{
	/**
	 * A single queue is shared by every method here, so all requests from this class go through
	 * the same submission point.
	 */
	private static final RequestQueue requestQueue = new RequestQueue();
	static final String logTag = BuildInfo.userAgent + StringUtils.decode("");
	/**
	 * This field is package-visible because ManifestRequest and VerifyManifestRequest read
	 * ADD_VIA_HEADER from it while building headers.
	 */
	static ConfigStore config = ServiceLocator.get(ConfigStore.class);
	private static final ResponseParser<JSONObject> responseParser = new JsonResponseParser();

	/**
	 * This is the only call sent as a UserAgentRequest, so it alone carries the User-Agent header.
	 */
	public static WebResponse<JSONObject> postNetworkInfo(String devKey, String userId, String oldUserId, String sponsoredId, NetworkStateManager.ConnectionStatus.CellInfo cellInfo, boolean appendRegId) throws InterruptedException
	{
		String setNetworkInfoUrl = ApiEndpoints.getScheme(true) + ApiEndpoints.getApiHost();
		setNetworkInfoUrl = setNetworkInfoUrl + ApiEndpoints.getEmptySuffix() + "setNetworkInfo";
		Logger.logDetail(logTag, "", setNetworkInfoUrl);
		List params = new ArrayList();
		params.add(new BasicNameValuePair("devKey", devKey));
		params.add(new BasicNameValuePair("userId", userId));
		// sponsoredId is skipped when null or empty, but oldUserId is skipped only when null, so
		// an empty oldUserId is still sent.
		if(!TextUtils.isEmpty(sponsoredId)) {
			params.add(new BasicNameValuePair("sponsoredId", sponsoredId));
		}
		if (oldUserId != null) {
			params.add(new BasicNameValuePair("oldUserId", oldUserId));
		}
		// With cell info, the call reports WWAN plus four numeric cell fields and the roaming flag
		// (for example "true"). Without it, the call reports WLAN alone.
		if (cellInfo != null) {
			params.add(new BasicNameValuePair("networkMCC", Integer.toString(cellInfo.mcc)));
			params.add(new BasicNameValuePair("networkMNC", Integer.toString(cellInfo.mnc)));
			params.add(new BasicNameValuePair("operatorMCC", Integer.toString(cellInfo.lac)));
			params.add(new BasicNameValuePair("operatorMNC", Integer.toString(cellInfo.cid)));
			params.add(new BasicNameValuePair("connectionType", "WWAN"));
			params.add(new BasicNameValuePair("roamingState", String.valueOf(cellInfo.roaming)));
		} else {
			params.add(new BasicNameValuePair("connectionType", "WLAN"));
		}
		// Every method in this class passes a null listener and takes the result only from the
		// return value of submit.
		UserAgentRequest request = new UserAgentRequest(HttpMethod.POST, setNetworkInfoUrl, null, params, responseParser, appendRegId);
		return requestQueue.submit(request);
	}

	public static WebResponse<JSONObject> postUsageStats(String usageStatsJson, boolean appendRegId) throws InterruptedException
	{
		String usageStatsUrl = ApiEndpoints.getScheme(true) + ApiEndpoints.getApiHost();
		usageStatsUrl = usageStatsUrl + ApiEndpoints.getEmptySuffix() + "setUsageStats";
		Logger.logDetail(logTag, "", usageStatsUrl);
		// The body is raw JSON with no form parameters; the content type and body are set before
		// the request is submitted.
		Request<JSONObject> request = new ApiRequests.ApiRequest(HttpMethod.POST, usageStatsUrl, null, null, responseParser, appendRegId);
		request.setContentType(Request.ContentType.JSON);
		request.setBody(usageStatsJson);
		return requestQueue.submit(request);
	}

	public static WebResponse<JSONObject> postSessionState(String clearSessionPath, String userId, boolean  appendRegId) throws InterruptedException
	{
		String url = ApiEndpoints.getScheme(true) + ApiEndpoints.getApiHost();
		url = url + ApiEndpoints.getEmptySuffix() + "setSessionState";
		Logger.logDetail(logTag, "", url);
		List<BasicNameValuePair> paramList = new ArrayList<>();
		paramList.add(new BasicNameValuePair(StringUtils.decode(""), clearSessionPath));
		paramList.add(new BasicNameValuePair("state", userId));
		ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(HttpMethod.POST, url, null, paramList, responseParser, appendRegId);
		return requestQueue.submit(request);
	}

	/**
	 * siteUrl chooses the URL base and the token's parameter name. When false, the URL is the API
	 * host with the endpoint suffix and a decoded name is used. When true, the URL is getApiPath
	 * and the name "token" is used. The variable named transactionId holds the request URL.
	 */
	public static WebResponse<JSONObject> postManifest(String token, boolean siteUrl, boolean appendRegId) throws InterruptedException
	{
		List paramList = new ArrayList();
		String transactionId;
		if(!siteUrl)
		{
			transactionId = ApiEndpoints.getScheme(false) + ApiEndpoints.getApiHost();
			transactionId = transactionId + ApiEndpoints.getEmptySuffix() + "setManifest";
			paramList.add(new BasicNameValuePair(StringUtils.decode(""), token));
		}
		else
		{
			transactionId = ApiEndpoints.getScheme(false) + ApiEndpoints.getApiPath() + "setManifest";
			paramList.add(new BasicNameValuePair("token", token));
		}
		// Both branches end with one more parameter whose value is "yes", added after the token.
		paramList.add(new BasicNameValuePair(StringUtils.decode(""), "yes"));
		Logger.logDetail(logTag, "", transactionId);
		ManifestRequest manifestRequest = new ManifestRequest(HttpMethod.POST, transactionId, null, paramList, responseParser, appendRegId);
		return requestQueue.submit(manifestRequest);
	}

	/**
	 * The retry argument is given to the request in the position where the other calls pass
	 * appendRegId.
	 */
	public static WebResponse<JSONObject> verifyManifest(String token, boolean siteUrl, boolean retry) throws InterruptedException
	{
		List paramList = new ArrayList();
		// str starts empty, so in the siteUrl branch the concatenation yields just the scheme,
		// path and endpoint.
		String str = "";
		if (siteUrl)
		{
			str = str + ApiEndpoints.getScheme(false) + ApiEndpoints.getApiPath() + "verifyManifest";
			paramList.add(new BasicNameValuePair("token", token));
		}
		else
		{
			str = ApiEndpoints.getScheme(false) + ApiEndpoints.getApiHost();
			str = str + ApiEndpoints.getEmptySuffix() + "verifyManifest";
			paramList.add(new BasicNameValuePair(StringUtils.decode(""), token));
		}
		Logger.logDetail(logTag, "", str);
		paramList.add(new BasicNameValuePair(StringUtils.decode(""), "yes"));
		VerifyManifestRequest verifyManifestRequest = new VerifyManifestRequest(HttpMethod.POST, str, null, paramList, responseParser, retry);
		return requestQueue.submit(verifyManifestRequest);
	}

	/**
	 * The URL is fixed, with its own port, so neither host override in ApiEndpoints affects this
	 * call.
	 */
	public static WebResponse<JSONObject> postProxyAuthorization(String body, boolean appendRegId) throws InterruptedException
	{
		String url = "https://auth.carrier.example:22790/sd/v2/sdAuthorization/httpsProxy";
		Logger.logDetail(logTag, "", url);
		Request<JSONObject> request = new ApiRequests.ApiRequest(HttpMethod.POST, url, null, null, responseParser, appendRegId);
		request.setBody(body);
		request.setContentType(Request.ContentType.JSON);
		return requestQueue.submit(request);
	}

	public static WebResponse<JSONObject> checkEligibility(String value, boolean appendRegId) throws InterruptedException
	{
		String str = ApiEndpoints.getScheme(true) + ApiEndpoints.getApiHost();
		str = str + ApiEndpoints.getEmptySuffix() + "checkEligibility";
		Logger.logDetail(logTag, "", str);
		List<BasicNameValuePair> paramList = new ArrayList<>();
		paramList.add(new BasicNameValuePair(StringUtils.decode(""), value));
		ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(HttpMethod.POST, str, null, paramList, responseParser, appendRegId);
		return requestQueue.submit(request);
	}

	/**
	 * This is the base for every request in this class; subclasses override addHeaders to add
	 * headers to the HeaderBuilder passed in.
	 */
	static class ApiRequest extends Request<JSONObject>
	{
		public ApiRequest(HttpMethod method, String url, ResponseListener<JSONObject> listener, List<BasicNameValuePair> params, ResponseParser<JSONObject> parser, boolean appendRegId)
		{
			super(method, url, listener, params, parser, appendRegId);
		}

		// Adds no extra headers by default
		@Override
		protected void addHeaders(Object target)
		{
		}
	}
}
