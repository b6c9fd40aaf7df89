/*
 * Builds the app's three status-bar notifications, for dimming running, stopped, and stopped by
 * the off timer. Each builder calls createLaunchIntent for the tap target. Only the running one
 * adds an exit action, built by createExitIntent, which broadcasts the turn-off action instead of
 * opening a screen.
 */
package com.brirorel.dimmer.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.brirorel.dimmer.Main;
import com.brirorel.dimmer.R;

public class NotificationHelper {


    /**
     All notifications open the app when tapped.
     */

    @SuppressWarnings("deprecation")
    public static Notification buildRunningNotification(Context context) {
        // Ongoing, so the user cannot swipe it away while dimming runs; low priority keeps it
        // quiet.
        return new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.stat_running_title))
                .setContentText(context.getString(R.string.stat_running_text))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.ic_brightness_6_white_18dp)
                .setContentIntent(createLaunchIntent(context))
                .addAction(R.drawable.ic_power_settings_new_white_18dp, context.getString(R.string.stat_action_exit),
                        createExitIntent(context)).build();
    }

    @SuppressWarnings("deprecation")
    public static Notification buildStoppedNotification(Context context) {
        // Ongoing and auto-cancel together: a swipe does not remove it, but tapping it opens the
        // app and dismisses it.
        return new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.stat_stopped_title))
                .setContentText(context.getString(R.string.stat_stopped_text))
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_brightness_4_white_18dp)
                .setContentIntent(createLaunchIntent(context))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    @SuppressWarnings("deprecation")
    public static Notification buildStoppedByTimerNotification(Context context) {
        // Neither ongoing nor given a priority, so it keeps the builder's default priority and can
        // be swiped away.
        return new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.stat_stopped_by_timer_title))
                .setContentText(context.getString(R.string.stat_stopped_text))
                .setSmallIcon(R.drawable.ic_brightness_4_white_18dp)
                .setContentIntent(createLaunchIntent(context))
                .setAutoCancel(true).build();
    }


    /**
     * With request code 0 and FLAG_UPDATE_CURRENT, each call yields the same PendingIntent,
     * updated in place.
     */
    private static PendingIntent createLaunchIntent(Context context) {
        Intent intent = new Intent(context, Main.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Uses the same turn-off action that TimerScheduler.cancelOffTimer also cancels as an alarm.
     */
    private static PendingIntent createExitIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent("android.dimly.TURN_OFF"),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
