package com.meltario.vpn.api;

import android.text.TextUtils;

import com.client.framework.errors.ErrorType;
import com.client.framework.errors.RequestException;
import com.client.framework.http.Request;
import com.client.framework.http.RequestQueue;
import com.client.framework.http.method.HttpMethod;
import com.client.framework.http.response.ResponseParser;
import com.client.framework.http.response.StringResponseParser;
import com.core.framework.network.model.ApiResponse;
import com.core.lib.http.model.ResponseStatus;
import com.core.lib.net.WebResponse;
import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.meltario.vpn.base.VpnConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VPN library's server calls. Each one is a blocking POST to
 * {@code http[s]://<endpoint><path>}, run on the calling thread, and returns the outcome, never
 * null: without an endpoint or a network, or on an I/O failure, the result carries status FAIL or
 * ERROR and status code 0. The access token sent is the VPN label given to connectVpn.
 */
public class ServerClient {

    private static final String TAG = "VpnServerClient";

    private static final RequestQueue requestQueue = new RequestQueue();

    private static final ResponseParser<JSONObject> jsonParser = new JsonParser();

    /**
     * Sends a usage report; the body is the uploader's JSON as it is.
     */
    public static WebResponse<JSONObject> updateUsage(String json) throws InterruptedException {
        String url = buildUrl("setUsageStats");
        if (url == null) {
            return notConfigured();
        }
        ServerRequest request = new ServerRequest(url, null);
        request.setContentType(Request.ContentType.JSON);
        request.setBody(json);
        return requestQueue.submit(request);
    }

    /**
     * Tells the server whether the tunnel is up (state "true") or down ("false").
     */
    public static WebResponse<JSONObject> setSessionState(boolean state) throws InterruptedException {
        String url = buildUrl("setSessionState");
        if (url == null) {
            return notConfigured();
        }
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("accessToken", VpnConfig.vpnLabel));
        params.add(new BasicNameValuePair("state", String.valueOf(state)));
        return requestQueue.submit(new ServerRequest(url, params));
    }

    /**
     * Asks whether the carrier manifest of this user is verified. The body's data holds
     * "isVerified" once it is, or "verifyManifest" while the server wants it asked again.
     */
    public static WebResponse<JSONObject> fetchManifest() throws InterruptedException {
        String url = buildUrl("verifyManifest");
        if (url == null) {
            return notConfigured();
        }
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("accessToken", VpnConfig.vpnLabel));
        return requestQueue.submit(new ServerRequest(url, params));
    }

    /**
     * The endpoint of ApiSettings, else the custom endpoint registered in EndpointConfig; null
     * when neither is set. An endpoint without a scheme gets https or http as ApiSettings says.
     */
    private static String buildUrl(String path) {
        String endpoint = ApiSettings.getEndpoint();
        if (TextUtils.isEmpty(endpoint)) {
            EndpointConfig config = ServiceLocator.get(EndpointConfig.class);
            endpoint = (config != null) ? config.get(EndpointConfig.Key.CUSTOM_ENDPOINT) : null;
        }
        if (TextUtils.isEmpty(endpoint)) {
            Logger.debug(TAG, "No endpoint set for " + path);
            return null;
        }
        if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
            endpoint = (ApiSettings.isHttps() ? "https://" : "http://") + endpoint;
        }
        if (!endpoint.endsWith("/")) {
            endpoint = endpoint + "/";
        }
        return endpoint + path;
    }

    private static WebResponse<JSONObject> notConfigured() {
        WebResponse<JSONObject> response = new WebResponse<JSONObject>();
        response.status = ResponseStatus.ERROR;
        return response;
    }

    private static class ServerRequest extends Request<JSONObject> {
        ServerRequest(String url, List<BasicNameValuePair> params) {
            super(HttpMethod.POST, url, null, params, jsonParser);
        }
    }

    /**
     * An empty body reads as an empty object; anything else must be a JSON object.
     */
    private static class JsonParser implements ResponseParser<JSONObject> {
        @Override
        public ApiResponse<JSONObject> parse(InputStream body, int statusCode) {
            String text = new StringResponseParser().parse(body, statusCode).data;
            Logger.debug(TAG, "Response " + statusCode + ": " + text);
            try {
                JSONObject data = TextUtils.isEmpty(text.trim()) ? new JSONObject() : new JSONObject(text);
                return new ApiResponse<JSONObject>(data, statusCode);
            } catch (JSONException e) {
                throw new RequestException(ErrorType.PARSE_FAILED, "Response is not a JSON object", e);
            }
        }
    }
}
