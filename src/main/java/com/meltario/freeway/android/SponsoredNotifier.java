/*
 * Keeps one ongoing notification whose icon and title show whether sponsored mode is on. It is
 * reached through a lazily created singleton. showNotification posts only when no catalogue
 * manager is registered or the manager reports eligible, and otherwise cancels the notification.
 */
package com.meltario.freeway.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.R;

public class SponsoredNotifier {

	private static Context appContext;
	private static SponsoredNotifier instance;
	private NotificationManager notificationManager;
	private PendingIntent pendingIntent;
	/**
	 * A fixed id, so each post replaces the previous notification and cancel removes it.
	 */
	private int notificationId = 123456;
	private CatalogManager offersManager;
	/**
	 * Starts true, and cancelNotification sets it back to true.
	 */
	private boolean enabled = true;
	
	private SponsoredNotifier() {
	}
	
	public static SponsoredNotifier getInstance(Context context) {
		// The stored context is replaced on every call, even after the instance exists.
		appContext = context;
		if (instance == null) {
			instance = new SponsoredNotifier();
		}
		return instance;
	}
	
	public void cancelNotification() {
		if (notificationManager != null) {
			notificationManager.cancel(notificationId);
		}
		enabled = true;
	}
	
	public void showNotification(boolean enabled) {
		if (offersManager == null) {
			offersManager = ServiceLocator.get(CatalogManager.class);
		}
		
		if (offersManager == null || offersManager.isEligible()) {
			// Example: with the field true, a call with false differs, so the gray icon is posted;
			// a second false call matches and is skipped. A call with true always posts.
			if (this.enabled != enabled || enabled) {
				this.enabled = enabled;
				// The first post creates the manager and a PendingIntent for an empty intent,
				// using the current time as the request code. Later posts cancel the old
				// notification first.
				if (notificationManager == null) {
					Intent intent = new Intent();
					pendingIntent = PendingIntent.getActivity(appContext,
							(int) System.currentTimeMillis(), intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
				} else {
					notificationManager.cancel(notificationId);
				}
				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
				builder.setSmallIcon(enabled ? R.drawable.f_orange : R.drawable.f_gray);
				String content = enabled ? appContext.getResources().getString(R.string.sponsored) : appContext.getResources().getString(R.string.non_sponsored);
				builder.setContentTitle(content);
				builder.setContentIntent(pendingIntent);
				builder.setAutoCancel(false);
				// Ongoing and not auto-cancelled, so a tap or swipe does not remove it; only
				// cancel or a replacement does.
				builder.setOngoing(true);
				
				Notification notification = builder.build();
				notificationManager.notify(notificationId, notification);
			}
		} else {
			cancelNotification();
		}
	}
}
