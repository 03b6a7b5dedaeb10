/*
 * Builds a notification from a title, text, icon and optional launch action, posts it through the
 * system NotificationManager and returns it. createNotification is the public entry point. It
 * takes a fresh id from a shared atomic counter, so each call posts a separate notification
 * instead of replacing an earlier one.
 */
package com.meltario.freeway.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationHelper {

    /**
     * Id source shared by every call and safe across threads; because it uses incrementAndGet, the
     * first id handed out is 556.
     */
    private static final AtomicInteger notificationIdCounter = new AtomicInteger(555);

    public static Notification createNotification(Context context, int icon, String contentTitle, String contentText, String action, boolean canClearNotification) {
        return buildAndShowNotification(context, icon, contentTitle, contentText, notificationIdCounter.incrementAndGet(), action, canClearNotification);
    }

    private static Notification buildAndShowNotification(Context context, int icon, String contentTitle, String contentText, int notificationId, String action, boolean canClearNotification) {
        PendingIntent pendingIntent = null;

        // With a null action no PendingIntent is built, so tapping the notification launches
        // nothing.
        if (action != null) {
            Intent launchIntent = new Intent();

            launchIntent.setAction(action);

            // NEW_TASK is required to start an activity from a Context that is not an activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // With request code 0 and FLAG_UPDATE_CURRENT, calls using the same action share one
            // PendingIntent, which is updated rather than duplicated.
            pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        if (!TextUtils.isEmpty(contentTitle)) {
            mBuilder.setContentTitle(contentTitle);

        }

        if (!TextUtils.isEmpty(contentText)) {
            mBuilder.setContentText(contentText);

        }

        // -1 means no icon; any other value is passed on as a drawable resource id.
        if (icon != -1) {
            mBuilder.setSmallIcon(icon);

        }

        if (pendingIntent != null) {
            mBuilder.setContentIntent(pendingIntent);

        }

        // An ongoing notification can't be swiped away by the user, so passing false for
        // canClearNotification pins it.
        mBuilder.setOngoing(! canClearNotification);

        Notification notification = mBuilder.build();

        if (notification != null) {
            // Show the notification
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(notificationId, notification);
        }

        return notification;
    }

}
