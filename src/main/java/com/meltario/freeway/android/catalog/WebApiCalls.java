/*
 * Sends each backend call as a request built by the ApiClient registered in ServiceLocator, then
 * added to one shared RequestQueue. Most methods form the URL as ApiEndpoints.getScheme(true) plus
 * buildUrl plus a method name. getFromUrl and postToUrl take a full URL instead, and
 * fetchAppConfig leaves the URL to the client. Parameters go either as name-value pairs handed to
 * execute, or as a JSON body set on the returned request before it is queued. Methods other than
 * fetchAppConfig pass JsonResponseParser, so replies arrive at the caller's listener as a
 * JSONObject.
 */
package com.meltario.freeway.android.catalog;

import android.content.Context;
import android.text.TextUtils;

import com.core.lib.util.Logger;
import com.client.framework.http.Request;
import com.client.framework.http.RequestQueue;
import com.client.framework.http.ResponseListener;
import com.client.framework.http.method.HttpMethod;
import com.client.framework.http.response.ResponseParser;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApiCalls {

    /**
     * One queue shared by all calls, created in the static block. The second argument to add is
     * null in every call here.
     */
    private static final RequestQueue requestQueue;
    /**
     * Public, so code outside this class can hand the same JSON parser to its own requests.
     */
    public static final ResponseParser<JSONObject> responseParser;

    /**
     * The URL, parser and body are all chosen by the client's fetchConfig. This method only looks
     * up the client and queues what it returns.
     */
    public static void fetchAppConfig(final ResponseListener<JSONObject> listener,
                                      Context context,
                                      boolean useProtected,
                                      RequestOptions requestOptions,
                                      boolean cacheResponse) throws InterruptedException {

        final ApiClient client = ServiceLocator.get(ApiClient.class);
        final Request<JSONObject> request = client.fetchConfig(listener, context, useProtected,
                requestOptions, cacheResponse);
        requestQueue.add(request, null);
    }

    /**
     * Sends contentId and favoriteStatus as string pairs, for example "42" and "true". How the
     * pairs are encoded for the POST is left to the client.
     */
    public static void setFavorite(final ResponseListener<JSONObject> listener,
                                   int contentId,
                                   boolean favoriteStatus,
                                   RequestOptions requestOptions,
                                   boolean cacheResponse) throws InterruptedException {
        String url = ApiEndpoints.getScheme(true) + ApiEndpoints.buildUrl(requestOptions.settings)
                + "setFavorite";
        Logger.log("WebApiProcessor", "FIRING :" + url);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("contentId", Integer.toString(contentId)));
        params.add(new BasicNameValuePair("favoriteStatus", Boolean.toString(favoriteStatus)));

        ApiClient client = ServiceLocator.get(ApiClient.class);
        Request<JSONObject> r = client.execute(HttpMethod.POST, url, listener, params, responseParser,
                requestOptions, cacheResponse);
        requestQueue.add(r, null);
    }

    /**
     * Sends the stored auth token and the content name as a JSON body. contentUrl is added only
     * when non-empty. Params are null because the body carries every field.
     */
    public static void requestContent(final ResponseListener<JSONObject> listener,
                                      String contentName,
                                      String contentUrl,
                                      RequestOptions requestOptions,
                                      boolean cacheResponse) throws InterruptedException {
        String url = ApiEndpoints.getScheme(true) + ApiEndpoints.buildUrl(requestOptions.settings) +
                "contentRequest";
        Logger.log("WebApiProcessor", "FIRING :" + url);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("token", requestOptions.settings.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN,
                            true));
            jsonBody.put("contentName", contentName);
            if (!TextUtils.isEmpty(contentUrl)) {
                jsonBody.put("contentUrl", contentUrl);
            }
        } catch (JSONException e) {
            // A JSONException is only printed, and the request still goes out with whatever fields
            // were added before it. The other JSON-body methods handle the error the same way.
            e.printStackTrace();
        }

        ApiClient client = ServiceLocator.get(ApiClient.class);
        Request<JSONObject> r = client.execute(HttpMethod.POST, url, listener, null, responseParser,
                requestOptions, cacheResponse);
        // execute takes no body argument, so the JSON text and its content type are attached to
        // the returned request before it is queued.
        r.setBody(jsonBody.toString());
        r.setContentType(Request.ContentType.JSON);

        requestQueue.add(r, null);
    }

    /**
     * Uses the execute overload without cacheResponse. The caller's object is serialized as the
     * body unchanged, with no token added.
     */
    public static void authenticate(final ResponseListener<JSONObject> listener,
                                    JSONObject authorizationInfo,
                                    RequestOptions requestOptions) throws InterruptedException {
        String url = ApiEndpoints.getScheme(true) + ApiEndpoints.buildUrl(requestOptions.settings)
                + "authenticate";
        Logger.log("WebApiProcessor", "FIRING :" + url);

        final ApiClient client = ServiceLocator.get(ApiClient.class);
        final Request<JSONObject> request = client.execute(HttpMethod.POST, url, listener, null,
                responseParser, requestOptions);
        request.setBody(authorizationInfo.toString());
        request.setContentType(Request.ContentType.JSON);
        requestQueue.add(request, null);
    }

    /**
     * Same shape as authenticate: the caller's object becomes the JSON body, and no cache flag is
     * passed.
     */
    public static void verifyCode(final ResponseListener<JSONObject> listener,
                                  JSONObject verifyData,
                                  RequestOptions requestOptions) throws InterruptedException {
        String url = ApiEndpoints.getScheme(true) + ApiEndpoints.buildUrl(requestOptions.settings)
                + "verifyCode";
        Logger.log("WebApiProcessor", "FIRING :" + url);

        final ApiClient client = ServiceLocator.get(ApiClient.class);
        final Request<JSONObject> request = client.execute(HttpMethod.POST, url, listener, null,
                responseParser, requestOptions);
        request.setBody(verifyData.toString());
        request.setContentType(Request.ContentType.JSON);
        requestQueue.add(request, null);
    }

    /**
     * Sends the campaign id as an "id" pair, not in a JSON body, and adds no auth token, unlike
     * claimReward.
     */
    public static void claimCampaign(final ResponseListener<JSONObject> listener,
                                     String campaignId,
                                     RequestOptions requestOptions,
                                     boolean cacheResponse) throws InterruptedException {
        String url = ApiEndpoints.getScheme(true) + ApiEndpoints.buildUrl(requestOptions.settings)
                + "claimCampaign";
        Logger.log("WebApiProcessor", "FIRING :" + url);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("id", campaignId));

        ApiClient client = ServiceLocator.get(ApiClient.class);
        final Request<JSONObject> request = client.execute(HttpMethod.POST, url, listener, params,
                responseParser, requestOptions, cacheResponse);
        requestQueue.add(request, null);
    }

    /**
     * metadata must already be JSON text, because it is set as the body with no encoding or
     * checks.
     */
    public static void setMetadata(final ResponseListener<JSONObject> listener,
                                   String metadata,
                                   RequestOptions requestOptions,
                                   boolean cacheResponse) throws InterruptedException {
        String url = ApiEndpoints.getScheme(true) + ApiEndpoints.buildUrl(requestOptions.settings)
                + "setMetadata";
        Logger.log("WebApiProcessor", "FIRING :" + url);

        ApiClient client = ServiceLocator.get(ApiClient.class);
        final Request<JSONObject> request = client.execute(HttpMethod.POST, url, listener, null,
                responseParser, requestOptions, cacheResponse);
        request.setContentType(Request.ContentType.JSON);
        request.setBody(metadata);
        requestQueue.add(request, null);
    }

    /**
     * The phone argument is sent under the "token" key; the stored auth token is not read here.
     */
    public static void resetPassword(final ResponseListener<JSONObject> listener,
                                     String phone,
                                     RequestOptions requestOptions,
                                     boolean cacheResponse) throws InterruptedException {
        String url = ApiEndpoints.getScheme(true) + ApiEndpoints.buildUrl(requestOptions.settings)
                + "reset";
        Logger.log("WebApiProcessor", "FIRING :" + url);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("token", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient client = ServiceLocator.get(ApiClient.class);
        final Request<JSONObject> request = client.execute(HttpMethod.POST, url, listener, null,
                responseParser, requestOptions, cacheResponse);
        request.setBody(jsonBody.toString());
        request.setContentType(Request.ContentType.JSON);
        requestQueue.add(request, null);
    }

    /**
     * A claimId of 0 counts as absent and is left out of the body. For example, claimId 7 adds
     * "claimId":7 as a number next to the token and the campaign id string.
     */
    public static void claimReward(final ResponseListener<JSONObject> listener,
                                   String campaignId,
                                   int claimId,
                                   RequestOptions requestOptions,
                                   boolean cacheResponse) throws InterruptedException {
        String url = ApiEndpoints.getScheme(true) + ApiEndpoints.buildUrl(requestOptions.settings)
                + "claimReward";
        Logger.log("WebApiProcessor", "FIRING :" + url);
        String token = requestOptions.settings.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("token", token);
            jsonBody.put("id", campaignId);
            if (claimId != 0) {
                jsonBody.put("claimId", claimId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient client = ServiceLocator.get(ApiClient.class);
        final Request<JSONObject> request = client.execute(HttpMethod.POST, url, listener, null,
                responseParser, requestOptions, cacheResponse);
        request.setBody(jsonBody.toString());
        request.setContentType(Request.ContentType.JSON);
        requestQueue.add(request, null);
    }

    /**
     * GET with an optional "id" pair. An empty or null operatorId sends an empty param list rather
     * than null.
     */
    public static void getTopupDenominations(final ResponseListener<JSONObject> listener,
                                             String operatorId,
                                             RequestOptions requestOptions,
                                             boolean cacheResponse) throws InterruptedException {
        final String url = ApiEndpoints.getScheme(true) + ApiEndpoints.buildUrl(requestOptions.settings) +
                "getTopupDenominations";
        Logger.log("WebApiProcessor", "FIRING :" + url);
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        if (!TextUtils.isEmpty(operatorId)) {
            params.add(new BasicNameValuePair("id", operatorId));
        }
        final ApiClient client = ServiceLocator.get(ApiClient.class);
        final Request<JSONObject> request = client.execute(HttpMethod.GET, url, listener, params,
                responseParser, requestOptions, cacheResponse);
        requestQueue.add(request, null);
    }

    /**
     * Uses the URL exactly as given, with no scheme or version path added, and sends no params.
     */
    public static void getFromUrl(final ResponseListener<JSONObject> listener,
                                  String url,
                                  RequestOptions requestOptions,
                                  boolean cacheResponse) throws InterruptedException {
        Logger.log("WebApiProcessor", "FIRING :" + url);
        ApiClient client = ServiceLocator.get(ApiClient.class);
        final Request<JSONObject> request = client.execute(HttpMethod.GET, url, listener, null,
                responseParser, requestOptions, cacheResponse);
        requestQueue.add(request, null);
    }

    /**
     * amount goes into the body as a string, exactly as the caller formatted it, along with the
     * stored auth token, the topup id and the type.
     */
    public static void topup(final ResponseListener<JSONObject> listener,
                             String topupId,
                             String type,
                             String amount,
                             RequestOptions requestOptions,
                             boolean cacheResponse) throws InterruptedException {
        final String url = ApiEndpoints.getScheme(true) + ApiEndpoints.buildUrl(requestOptions.settings) + "topup";
        Logger.log("WebApiProcessor", "FIRING :" + url);
        final JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("token", requestOptions.settings.getString(
                    AppSettings.ConfigKey.APP_AUTH_TOKEN, true));
            jsonBody.put("id", topupId);
            jsonBody.put("type", type);
            jsonBody.put("amount", amount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ApiClient client = ServiceLocator.get(ApiClient.class);

        final Request<JSONObject> request = client.execute(HttpMethod.POST, url, listener, null,
                responseParser, requestOptions, cacheResponse);
        request.setBody(jsonBody.toString());
        request.setContentType(Request.ContentType.JSON);
        requestQueue.add(request, null);

    }

    /**
     * topupIds is sent as one "ids" value, so a list of ids must already be joined into a single
     * string by the caller.
     */
    public static void getTopupStatus(final ResponseListener<JSONObject> listener,
                                      String topupIds,
                                      RequestOptions requestOptions,
                                      boolean cacheResponse) throws InterruptedException {
        final String url = ApiEndpoints.getScheme(true) + ApiEndpoints.buildUrl(requestOptions.settings) +
                "getTopupStatus";
        Logger.log("Topup", "Topup Id WebApiProcessor" + "requestTopupStatus" + topupIds);
        Logger.log("WebApiProcessor", "FIRING :" + url);
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("ids", topupIds));
        final ApiClient client = ServiceLocator.get(ApiClient.class);
        final Request<JSONObject> request = client.execute(HttpMethod.GET, url, listener, params,
                responseParser, requestOptions, cacheResponse);
        requestQueue.add(request, null);
    }

    /**
     * Uses the same "ids" key as getTopupStatus, here with a single reward id.
     */
    public static void getRewardStatus(final ResponseListener<JSONObject> listener,
                                       String rewardId,
                                       RequestOptions requestOptions,
                                       boolean cacheResponse) throws InterruptedException {
        final String url = ApiEndpoints.getScheme(true) + ApiEndpoints.buildUrl(requestOptions.settings) +
                "getRewardStatus";
        Logger.log("WebApiProcessor", "FIRING :" + url);
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("ids", rewardId));
        final ApiClient client = ServiceLocator.get(ApiClient.class);
        final Request<JSONObject> request = client.execute(HttpMethod.GET, url, listener, params,
                responseParser, requestOptions, cacheResponse);
        requestQueue.add(request, null);
    }

    public static void logEvent(final ResponseListener<JSONObject> listener,
                                String payload,
                                RequestOptions requestOptions,
                                boolean cacheResponse) throws InterruptedException {
        final String url = ApiEndpoints.getScheme(true) + ApiEndpoints.buildUrl(requestOptions.settings) + "logEvent";
        Logger.log("WebApiProcessor", "FIRING :" + url);
        // Collapse doubly escaped unicode sequences
        final String body = payload.replace("\\\\u", "\\u");
        final ApiClient client = ServiceLocator.get(ApiClient.class);
        final Request<JSONObject> request = client.execute(HttpMethod.POST, url, listener, null,
                responseParser, requestOptions, cacheResponse);
        request.setBody(body.toString());
        request.setContentType(Request.ContentType.JSON);
        requestQueue.add(request, null);
    }

    /**
     * GET with an empty, non-null param list and no body.
     */
    public static void checkCountrySupport(final ResponseListener<JSONObject> listener,
                                           RequestOptions requestOptions,
                                           boolean cacheResponse) throws InterruptedException {
        final String url = ApiEndpoints.getScheme(true) + ApiEndpoints.buildUrl(requestOptions.settings) +
                "checkCountrySupport";
        Logger.log("WebApiProcessor", "FIRING :" + url);
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        final ApiClient client = ServiceLocator.get(ApiClient.class);
        final Request<JSONObject> request = client.execute(HttpMethod.GET, url, listener, params,
                responseParser, requestOptions, cacheResponse);
        requestQueue.add(request, null);
    }

    /**
     * POST with adapter and earning as name-value pairs. earning is passed through as text and not
     * parsed as a number.
     */
    public static void promoRewardConversionCallback(final ResponseListener<JSONObject> listener,
                                                     String adapter,
                                                     String earning,
                                                     RequestOptions requestOptions,
                                                     boolean cacheResponse) throws InterruptedException {
        final String url = ApiEndpoints.getScheme(true) + ApiEndpoints.buildUrl(requestOptions.settings) +
                "promoRewardConversionCallback";
        Logger.log("WebApiProcessor", "FIRING :" + url);
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("adapter", adapter));
        params.add(new BasicNameValuePair("earning", earning));
        final ApiClient client = ServiceLocator.get(ApiClient.class);
        final Request<JSONObject> request = client.execute(HttpMethod.POST, url, listener, params,
                responseParser, requestOptions, cacheResponse);
        requestQueue.add(request, null);
    }

    /**
     * Full-URL counterpart of getFromUrl that POSTs payload as a JSON body. payload is sent as
     * given, with no escaping or checks.
     */
    public static void postToUrl(final ResponseListener<JSONObject> listener,
                                 String url,
                                 String payload,
                                 RequestOptions requestOptions,
                                 boolean cacheResponse) throws InterruptedException {
        Logger.log("WebApiProcessor", "FIRING :" + url);
        ApiClient client = ServiceLocator.get(ApiClient.class);
        final Request<JSONObject> request = client.execute(HttpMethod.POST, url, listener, null,
                responseParser, requestOptions, cacheResponse);
        request.setBody(payload);
        request.setContentType(Request.ContentType.JSON);
        requestQueue.add(request, null);
    }

    static {
        // Runs once when the class loads, so the queue and the parser exist before any static
        // method uses them.
        requestQueue = new RequestQueue();
        responseParser = new JsonResponseParser();
    }

    /**
     * Per-call options with final fields. settings supplies the endpoint for buildUrl and the
     * stored auth token. requiresAuth and cacheable are not read in this class; they reach the
     * client inside the options, separate from the cacheResponse argument most methods take.
     */
    public static class RequestOptions {
        public final AppSettings settings;
        public final boolean requiresAuth;
        public final boolean cacheable;

        public RequestOptions(AppSettings settings, boolean auth, boolean cacheable) {
            this.settings = settings;
            requiresAuth = auth;
            this.cacheable = cacheable;
        }
    }

    /**
     * Looked up through ServiceLocator on every call, so whichever implementation is registered
     * builds the requests. The two execute overloads differ only by the cacheResponse flag.
     */
    public interface ApiClient extends ServiceLocator.ServiceModule {
        Request<JSONObject> fetchConfig(ResponseListener<JSONObject> listener, Context context,
                                  boolean useProtected, RequestOptions requestOptions,
                                  boolean cacheResponse);

        Request<JSONObject> execute(HttpMethod method, String urlString,
                              ResponseListener<JSONObject> listener, List<BasicNameValuePair> params,
                              ResponseParser<JSONObject> responseParser, RequestOptions
                                      requestOptions, boolean cacheResponse);

        Request<JSONObject> execute(HttpMethod method, String urlString,
                              ResponseListener<JSONObject> listener, List<BasicNameValuePair> params,
                              ResponseParser<JSONObject> responseParser, RequestOptions requestOptions);
    }
}
