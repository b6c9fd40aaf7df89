package com.brirorel.dimmer.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

/**
 * Schedules a daily repeating broadcast that turns dimming off at a set time of day.
 */
public class TimerScheduler {
    private final Context context;
    private Intent offIntent;
    private PendingIntent pendingIntent;
    private AlarmManager alarmManager;
    private String tag = TimerScheduler.class.getSimpleName();

    /**
     * Constructor.
     * @param context The context used to schedule alarms
     */
    public TimerScheduler(Context context) {
        this.context = context;
        this.offIntent = new Intent("android.dimly.SCHEDULED_TURN_OFF");
        // Built once with request code 0; cancel only matches a PendingIntent with the same action
        // and request code.
        this.pendingIntent = PendingIntent.getBroadcast(this.context, 0, offIntent, 0);
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Schedule the off timer.
     * @param hourOfDay Hour of day
     * @param minute Minute of hour
     */
    public Calendar scheduleOffTimer(int hourOfDay, int minute) {
        // Cancels first so only one daily off alarm is pending at a time.
        cancelOffTimer();
        final int msPerDay = 86400000;

        // If the time has already passed today, the first trigger is tomorrow; after that it
        // repeats every 24 hours.
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(System.currentTimeMillis());
        when.set(Calendar.HOUR_OF_DAY, hourOfDay);
        when.set(Calendar.MINUTE, minute);
        when.set(Calendar.SECOND, 0);
        if (when.getTimeInMillis() <= System.currentTimeMillis())
            when.add(Calendar.DAY_OF_MONTH, 1);
        this.alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), msPerDay, this.pendingIntent);
        Log.d(tag, String.format("Off set for %s", when.getTime()));
        return when;
    }

    /**
     * Cancel the off timer.
     */
    public void cancelOffTimer() {
        if (this.alarmManager != null) {
            Log.d(tag, "cancelOffTimer");
            this.alarmManager.cancel(pendingIntent);
        }
        // Also cancels any alarm carrying the plain turn-off action with request code 0, in
        // addition to the scheduled one.
        Intent offIntent = new Intent("android.dimly.TURN_OFF");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, offIntent, 0);
        this.alarmManager.cancel(pendingIntent);
    }
}
