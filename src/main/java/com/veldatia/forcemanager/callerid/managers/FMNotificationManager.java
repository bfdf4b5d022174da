/*
 * Builds notifications on a single channel called "ForceManager" and posts them through the system
 * NotificationManager, with the manager itself reached through a shared instance. getNewBuilder
 * and fireNotification both go through getNotificationManager, which registers the channel on
 * Android 8.0+ before a builder is made or a notification is posted, so the channel exists
 * whenever it is referenced. getNotificationBuild then applies the app icon, orange colour, group,
 * title, text and auto-cancel. When a target intent is given, it adds a tap action that rebuilds
 * the target's back stack.
 */
package com.veldatia.forcemanager.callerid.managers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.veldatia.forcemanager.callerid.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class defined to handle all notification controls
 */
public class FMNotificationManager {

    /**
     * Created on the first getInstance call and returned unchanged on every later call.
     */
    private static FMNotificationManager me;
    public static final String REMINDER_GROUP = "REMINDER_GROUP";
    public static final String STANDARD_GROUP = "STANDARD_GROUP";

    public static final int SYNC_NOTIFICATION = 1;
    public static final int NOTIFICATION_SYNC_ID = 10001;
    public static final int NOTIFICATION_WIFI_ID = 10003;
    public static final int NOTIFICATION_STANDARD_ID = 10002;

    /**
     * FMNotificationManager constructor
     *
     */
    private FMNotificationManager() {
    }

    /**
     * singleton instance
     *
     * @return
     */
    public static FMNotificationManager getInstance() {
        // The assignment inside the conditional stores the new object, so only the first call
        // constructs one.
        return (me == null) ? me = new FMNotificationManager() : me;
    }

    /**
     * Creates a new notification and returns it
     *
     * @param context
     * @param title
     * @param content
     * @param targetIntent
     * @param targetClass
     * @return
     */
    public NotificationCompat.Builder getNotificationBuild(Context context, String title, String content,
                                                           Intent targetIntent, Class targetClass) {

        // getNewBuilder registers the channel before creating the builder, so the builder's
        // channel id names a channel that exists on API 26+.
        NotificationCompat.Builder notification = FMNotificationManager.getNewBuilder(context);

        // With setGroupSummary(true), each built notification becomes the summary of
        // STANDARD_GROUP. setAutoCancel dismisses it when the user taps it.
        notification.setSmallIcon(R.drawable.icon)
                .setGroup(STANDARD_GROUP)
                .setColor(context.getResources().getColor(R.color.FmOrange))
                .setGroupSummary(true)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(content);

        // Without a target intent, no content intent is set and tapping does nothing beyond the
        // auto-cancel.
        if (targetIntent != null) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // addParentStack pushes the parent activities declared for targetClass, so Back from
            // the opened screen returns through them instead of leaving the app.
            if (targetClass != null)
                stackBuilder.addParentStack(targetClass);
            stackBuilder.addNextIntent(targetIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT means a matching existing PendingIntent
            // keeps its identity but takes the extras of the new targetIntent.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentIntent(pendingIntent);
        }

        return notification;
    }


    /**
     * Generates Notification Manager properly
     *
     * @param context
     * @return
     */
    private static NotificationManager getNotificationManager(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions the manager is returned
        // without any channel setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(getChannelId(context), getChannelName(context), importance);
            mChannel.setDescription("FM Channel Notification");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.YELLOW);
            mChannel.enableVibration(true);
            mChannel.setShowBadge(false);
            // Creating a channel whose id already exists does not reset the user's settings for
            // it, so this can run on every call.
            notificationManager.createNotificationChannel(mChannel);

        }
        return notificationManager;
    }


    /**
     * Returns the channel id, which is the channel name
     *
     * @param context
     * @return
     */
    private static String getChannelId(final Context context) {
        // The id and the display name are the same string, "ForceManager".
        return getChannelName(context);
    }


    /**
     * Returns new builder compatible
     *
     * @param context
     * @return
     */
    private static NotificationCompat.Builder getNewBuilder(final Context context) {
        getNotificationManager(context);
        return new NotificationCompat.Builder(context, getChannelId(context));
    }

    /**
     * Fires a notification
     *
     * @param context
     * @param id
     * @param notification
     */
    private static void fireNotification(Context context, int id, @NonNull Notification notification) {
        // Passing through getNotificationManager guarantees the channel exists before notify.
        // Posting again with the same id replaces the earlier notification.
        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.notify(id, notification);
    }

    /**
     * Gets channel name
     *
     * @param context
     * @return
     */
    private static String getChannelName(Context context) {
        return "ForceManager";
    }

    /**
     * Handling notification IDs
     */
    private static class NotificationID {
        /**
         * A single counter shared by every caller; the atomic increment gives concurrent callers
         * distinct values.
         */
        private final static AtomicInteger c = new AtomicInteger(0);

        public static int getID() {
            // Offset by 1000, so the first call returns 1001 and the second returns 1002.
            return c.incrementAndGet() + 1000;
        }
    }
}
