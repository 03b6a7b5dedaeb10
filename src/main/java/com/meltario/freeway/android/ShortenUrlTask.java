/*
 * Background thread that produces a short invite URL. It first lets UrlShortener clear its cache
 * when the message id changes. It then either returns a cached short URL at once or builds an
 * invite URL and starts a shortening request.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.meltario.freeway.android.util.ReferralModels;

class ShortenUrlTask extends Thread {
    final UrlShortener owner;
    final String messageId;
    final String longUrl;
    final String cookie;
    final ReferralModels.ShareChannel shareChannelType;

    ShortenUrlTask(UrlShortener owner, String messageId, String longUrl, String cookie, ReferralModels.ShareChannel shareChannelType) {
        this.owner = owner;
        this.messageId = messageId;
        this.longUrl = longUrl;
        this.cookie = cookie;
        this.shareChannelType = shareChannelType;
    }

    @Override
    public void run() {
        owner.updateMessageId(messageId);

        String shortUrl = owner.getCachedUrl(longUrl, messageId);
        if (TextUtils.isEmpty(shortUrl)) {
            String inviteUrl = owner.buildInviteUrl(cookie, shareChannelType, messageId);
            owner.requestShortUrl(longUrl, cookie, messageId, inviteUrl);
        } else {
            // On a cache hit the listener is called directly from this background thread, not from
            // the main looper.
            owner.notifyListener(longUrl, cookie, shortUrl);
        }

    }
}
