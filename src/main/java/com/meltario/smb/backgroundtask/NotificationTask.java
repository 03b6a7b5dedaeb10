/*
 * Runs one offer-notification pass against the shared OfferNotificationManager, reading and
 * changing its newOffers list and preferences directly. It first merges reward campaign ids and
 * refreshes the stored offer lists when the eligible campaigns differ from the current ones. Then,
 * if the interval allows, it shows a notification for the first notifiable new offer, removes that
 * offer, stamps the time and sends a tracking event with its campaign id.
 */
package com.meltario.smb.backgroundtask;

import android.app.Notification;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Campaign;
import com.meltario.freeway.android.events.EventTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NotificationTask implements Runnable {
	private final OfferNotificationManager manager;
	NotificationTask(OfferNotificationManager manager) {
		this.manager = manager;
	}

	public void run() {
		// Runs before refreshOffers so each newly queued offer's isAppUsed flag is computed from
		// the freshly merged id list.
		manager.saveUsedContentIds();
		List<Campaign> usageList = manager.getUsageList();
        boolean offerChanged = manager.matchesCurrentOffers(usageList);
        if (offerChanged) {
            manager.refreshOffers(usageList);
        }
        boolean isNotificationDue = manager.isNotificationDue();
        if (isNotificationDue) {
            int offerIndex = manager.findNotifiableOfferIndex();
            // Rejects -1 (empty list) and newOffers.size() (nothing notifiable), the two values
            // findNotifiableOfferIndex returns when there is no candidate.
            if (offerIndex > -1 && offerIndex < manager.newOffers.size()) {
                OfferNotificationManager.OfferRecord offer = manager.newOffers.get(offerIndex);
                manager.newOffers.remove(offerIndex);
                List<String> notificationTexts = manager
                        .buildNotificationTexts(offer);
                Notification notification = manager.createNotification(manager.context, "com.meltario.sponsered.open.freeway.category_freeway_2.0",
                        notificationTexts.get(0),
                        notificationTexts.get(1),
                        R.drawable.app_icon);
                manager.showNotification(notification, offer.getOfferId() + 1000);
                // Stamping the time restarts the six-hour wait that isNotificationDue checks.
                manager.preferences
                        .putLong(ConfigKey.LAST_NOTIFICATION_SHOWN_TIME,
                                System.currentTimeMillis(), true);
                manager.saveOffers(manager.newOfferKeys, manager.newOffers, OfferNotificationManager.OfferType.NEW_OFFER);
                EventTracker tracker = ServiceLocator.get(EventTracker.class);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put(EventTracker.EventKey.campaignId.toString(), String.valueOf(offer.getOfferId()));
                tracker.track(EventTracker.EventType.CAMPAIGN_AVAILABLE_NOTIFICATION, params);
            }
        }
	}
}
