/*
 * Turns long invite URLs into short ones through a URL shortener web service and caches the
 * results. shortenInviteUrl starts a ShortenUrlTask, which checks the cache and otherwise calls
 * requestShortUrl. UrlShortenerCallback then caches the result and reports it through
 * notifyListener. The cache is a JSON object saved as a string in settings and emptied whenever a
 * new message id arrives. initialize must run first to load the settings, client config and saved
 * cache.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.catalog.WebApiCalls;
import com.meltario.freeway.android.util.ReferralModels;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlShortener implements ServiceLocator.ServiceModule {
    private final String tag = "UrlShortener";
    private final String apiKey = "YOUR_API_KEY";
    private final String shortenerEndpoint = "https://www.googleapis.com/urlshortener/v1/url";
    private AppSettings settings;
    private ShortUrlListener listener;
    private ClientConfig urlConfig;

    /**
     * Maps keys built from the first argument, an underscore and the second argument to short
     * URLs. loadCache and clearCache replace the whole object.
     */
    private JSONObject cache = new JSONObject();
    /**
     * Guards reads and writes of cache across the task and callback threads; loadCache runs during
     * initialize without it.
     */
    private final Object cacheLock = new Object();

    @Override
    public void initialize() {
        settings = ServiceLocator.get(AppSettings.class);
        urlConfig = ServiceLocator.get(ClientConfig.class);
        loadCache();
    }

    public interface ShortUrlListener {
        void onShortened(String messageId, String url, String shortUrl);
    }

    public void setListener(ShortUrlListener value) {
        listener = value;
    }

    public void clearListener() {
        listener = null;
    }

    void notifyListener(String messageId, String url, String shortUrl) {
        if (listener != null)
            listener.onShortened(messageId, url, shortUrl);
    }

    private void loadCache() {
        String urlCache = settings.getString(AppSettings.ConfigKey.SHORTENED_URLS, true);

        try {
            if (!TextUtils.isEmpty(urlCache)) {
                cache = new JSONObject(urlCache);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void clearCache() {
        synchronized (cacheLock) {
            settings.setString(AppSettings.ConfigKey.SHORTENED_URLS, null, true);
            cache = new JSONObject();
        }
    }

    /**
     * An empty id is ignored. A different id is stored and the cache cleared, so the cache only
     * holds URLs for the latest message id.
     */
    void updateMessageId(String messageId) {
        if (!TextUtils.isEmpty(messageId)) {
            if (isNewMessageId(messageId)) {
                settings.setString(AppSettings.ConfigKey.MESSAGE_ID_FOR_SHORTENED_URL, messageId, true);
                clearCache();
            }
        }
    }

    /**
     * The comparison ignores case: with abc stored, ABC is not new and the cache is kept. An empty
     * id is never new.
     */
    private boolean isNewMessageId(String messageId) {
        String existing = settings.getString(AppSettings.ConfigKey.MESSAGE_ID_FOR_SHORTENED_URL, true);
        boolean isNew = true;
        if (!TextUtils.isEmpty(messageId)) {
            if (messageId.equalsIgnoreCase(existing))
                isNew = false;
        } else {
            isNew = false;
        }
        return isNew;
    }

    final void cacheUrl(String channelType, String messageId, String shortUrl) {
        try {
            if (null == cache) {
                cache = new JSONObject();
            }
            synchronized (cacheLock) {
                cache.put(channelType + "_" + messageId, shortUrl);
                settings.setString(AppSettings.ConfigKey.SHORTENED_URLS, cache.toString(), true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * optString returns an empty string for a missing key, so a miss reads as empty rather than
     * null, unless cache itself is null.
     */
    final String getCachedUrl(String channelType, String messageId) {
        String shortUrl = null;
        if (cache != null) {
            synchronized (cacheLock) {
                shortUrl = cache.optString(channelType + "_" + messageId);
            }
        }
        return shortUrl;
    }


    /**
     * Fills the standardInviteUrl template from ClientConfig, replacing every APP_NAME,
     * INVITE_TYPE and MSG_ID placeholder. INVITE_TYPE becomes the channel's enum name.
     */
    String buildInviteUrl(String appName, ReferralModels.ShareChannel channel, String messageId) {
        return urlConfig.get(ClientConfig.ConfigKey.standardInviteUrl).replace("<APP_NAME>", appName).replace("<INVITE_TYPE>", channel.name()).replace("<MSG_ID>", messageId);
    }

    public void shortenInviteUrl(String longUrl, String cookie, ReferralModels.ShareChannel shareChannelType, String messageId) {
        new ShortenUrlTask(this, messageId, longUrl, cookie, shareChannelType).start();
    }

    /**
     * Posts a JSON body holding only longUrl, with the API key as a query parameter. It uses the
     * endpoint from settings when set and the default one otherwise, and gives the callback no
     * handler. If building the body fails or the call is interrupted, the listener is still
     * notified, with the long URL in the short URL position.
     */
    void requestShortUrl(String messageId, String cookie, String channelPrettyName, String longUrl) {
        try {

            JSONObject body = new JSONObject();
            body.put("longUrl", longUrl);
            // The setting, when set, names another shortener to post to (the stand-in's, in a test run).
            String endpoint = settings.getString(AppSettings.ConfigKey.URL_SHORTENER_END_POINT, true);
            WebApiCalls.postToUrl(new UrlShortenerCallback(this, null, SponsoredDataApplication.currentActivity == null ? null : SponsoredDataApplication.currentActivity.errorHandler,
                        SponsoredDataApplication.currentActivity, true, messageId, channelPrettyName, cookie, longUrl), (TextUtils.isEmpty(endpoint) ? shortenerEndpoint : endpoint) + "?key=" + apiKey, body.toString(),
                        new WebApiCalls.RequestOptions(settings, false, false), true);
        } catch (InterruptedException e) {
            notifyListener(messageId, cookie, longUrl);
            e.printStackTrace();
        } catch (JSONException e) {
            notifyListener(messageId, cookie, longUrl);
            e.printStackTrace();
        }
    }
}
