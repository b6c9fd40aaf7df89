/*
 * Checks each settings entry and what it changes in the overlay and in the service. The covered
 * entries are the sticky notification, the min and max brightness dialogs, shake sensitivity,
 * shake-to-restore, the daily off timer and about. openSettings() launches Main, starts the
 * service and opens the screen, storing main and service in fields that servicePrefs() and
 * dialog() read, so a test calls it (or sets both fields) before those helpers. The local click
 * and press idle after tapping, so queued broadcasts and transactions have arrived before the next
 * assertion. The service keeps its own preferences file apart from the app's default preferences,
 * and tests check both where a value is passed on.
 */
package com.brirorel.dimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Null until openSettings() or the test itself fills them.
     */
    private Activity main;
    private ServiceController<MainService> service;

    /**
     * The service's own file, opened in mode 0 (MODE_PRIVATE), separate from Host.prefs().
     */
    private SharedPreferences servicePrefs() {
        return service.get().getSharedPreferences("dimlyservice_prefs", 0);
    }

    /** Launches the app and opens the settings screen. */
    private PreferenceFragment openSettings() {
        main = Host.launch().get();
        service = Host.startService();
        return Host.openSettings(main);
    }

    private static void click(PreferenceFragment settings, String key) {
        Host.click(settings, key);
        Host.idle();
    }

    /**
     * Dialog fragments are found by their tag, and each holds its AlertDialog.
     */
    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.idle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void uncheckedStickyNotificationIsCancelledOnQuit() {
        PreferenceFragment settings = openSettings();
        // Unchecking the box passes the change to the service's preferences.
        click(settings, "pref_sticky_notification");
        Host.idle();
        // getBoolean's default is true, so false proves the value was written.
        assertFalse(servicePrefs().getBoolean("sticky_notification", true));

        main.onBackPressed();
        Host.idle();
        main.findViewById(R.id.quit_button).performClick();
        Host.idle();
        service.destroy();
        // With the box unchecked, quitting leaves nothing under id 88, unlike the stopped
        // notification MainScreenTest finds.
        assertNull(shadowOf(notifications()).getNotification(88));
    }

    @Test
    public void minBrightnessDialogKeepsFloorUntilWarningAcceptedAndSaves() {
        PreferenceFragment settings = openSettings();
        click(settings, "pref_min_brightness");
        AlertDialog minDialog = dialog("fragment_min_brightness");
        SeekBar bar = minDialog.findViewById(R.id.seekbar);

        bar.setProgress(100);
        Host.idle();
        // The dialog's value is the whole floor with no minimum added: 265 - 100 = 165 alpha.
        assertEquals((265 - 100) << 24, Host.layerColor(R.id.item_black_color));

        // Going below 25 snaps back to 25 and opens a warning; declining keeps the floor, and only
        // accepting lets 10 through.
        bar.setProgress(10);
        assertEquals(25, bar.getProgress());
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        bar.setProgress(10);
        assertEquals(25, bar.getProgress());
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        bar.setProgress(10);
        assertEquals(10, bar.getProgress());

        press(minDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(10, Host.prefs().getInt("min_brightness", 0));
        main.onBackPressed();
        Host.idle();
        // After saving 10 as the minimum, the main slider's range is 325 - 10 = 315.
        assertEquals(325 - 10, ((SeekBar) main.findViewById(R.id.seekbar_main)).getMax());
    }

    @Test
    public void maxBrightnessDialogPreviewsRestoresAndTellsService() {
        PreferenceFragment settings = openSettings();
        click(settings, "pref_max_brightness");
        AlertDialog maxDialog = dialog("fragment_max_brightness");
        SeekBar bar = maxDialog.findViewById(R.id.seekbar);
        // The dialog shows max minus 255, so the default max of 325 shows as 70.
        assertEquals(325 - 255, bar.getProgress());

        bar.setProgress(200);
        Host.idle();
        // The backlight previews the dialog value directly: 200 / 255, about 0.784.
        assertEquals(200 / 255f, Host.backlight(), 0.001f);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Host.idle();
        // The main slider's brightness: its saved progress (default 325) plus the minimum 76.
        assertEquals((325 + 76 - 255) / 255f, Host.backlight(), 0.001f);

        press(maxDialog, AlertDialog.BUTTON_POSITIVE);
        // 200 + 255 = 455, saved in both the app's and the service's preferences.
        assertEquals(455, Host.prefs().getInt("max_brightness", 0));
        assertEquals(455, servicePrefs().getInt("max_brightness", 0));
    }

    @Test
    public void shakeSensitivityShowsEntryAndReachesService() {
        PreferenceFragment settings = openSettings();
        // The summary shows the chosen entry's label, Medium by default.
        assertEquals("Medium", settings.findPreference("pref_shake_override").getSummary());
        click(settings, "pref_shake_override");
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Position 3 is High, and the service stores that index under brightness_restore.
        choices.performItemClick(null, 3, 3);
        Host.idle();
        assertEquals("High", settings.findPreference("pref_shake_override").getSummary());
        assertEquals(3, servicePrefs().getInt("brightness_restore", 0));
    }

    /**
     * Alternates readings of (0, 0, 0) and (10, 10, 0), so every reading after the first is a
     * jump.
     */
    private static void shake(SensorManager sensors, int readings) {
        for (int i = 0; i < readings; i++) {
            float value = (i % 2) * 10f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] { value, value, 0 }).build());
        }
    }

    @Test
    public void shakeAfterScreenOnRestoresMaxBrightnessAndMovesSlider() {
        SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        main = Host.launch().get();
        service = Host.startService();
        SeekBar slider = main.findViewById(R.id.seekbar_main);
        // Progress 20 is saved on lift, so a restore has something to change.
        slider.setProgress(20);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // Screen on makes the service start listening for shakes.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle();

        // Default sensitivity 2 needs five shakes: the first jump arms, each next one counts.
        shake(sensors, 6);
        Host.idle();
        assertEquals(20, slider.getProgress());
        // The seventh reading makes the sixth jump and the fifth counted shake.
        shake(sensors, 1);
        Host.idle();
        // Restoring goes to the max 325: backlight (325 - 255) / 255, slider 325 - 76 = 249, also
        // saved as progress.
        assertEquals((325 - 255) / 255f, Host.backlight(), 0.001f);
        assertEquals(325 - 76, slider.getProgress());
        assertEquals(325 - 76, Host.prefs().getInt("progress", 0));
    }

    @Test
    public void shakeListeningLastsTenSecondsStopsOnScreenOffAndNeedsSensitivity() {
        SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Host.launch();
        service = Host.startService();
        ShadowSensorManager shadowSensors = shadowOf(sensors);

        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle();
        // The service's shakeManager field is the registered sensor listener.
        assertTrue(shadowSensors.hasListener(service.get().shakeManager));
        // Advancing the looper ten seconds unregisters it without a screen-off.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(shadowSensors.hasListener(service.get().shakeManager));

        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle();
        // Screen off unregisters it before the timeout.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle();
        assertFalse(shadowSensors.hasListener(service.get().shakeManager));

        Intent off = new Intent("android.dimly.CONFIGURE").putExtra("com.android.dimly.shakeToRestore", 0);
        // Both broadcasts are delivered in order by the one idle below, so shake-to-restore is
        // already 0 when screen on arrives and nothing registers.
        Host.app().sendBroadcast(off);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle();
        assertFalse(shadowSensors.hasListener(service.get().shakeManager));
    }

    /**
     * Opens the time picker, sets the time and confirms it, then idles.
     */
    private void pickTime(PreferenceFragment settings, int hour, int minute) {
        click(settings, "pref_off_timer_time");
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("timePicker")).getDialog();
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void offTimerSchedulesReschedulesCancelsAndStopsService() {
        PreferenceFragment settings = openSettings();
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // Checking the box schedules a daily alarm at 7:00 by default and toasts the time as
        // formatted.
        click(settings, "pref_off_timer");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, when.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(main.getString(R.string.info_timer_set, "7:00 AM"), ShadowToast.getTextOfLatestToast());

        // Picking 22:30 saves the hour, retitles the entry and replaces the alarm, so exactly one
        // remains.
        pickTime(settings, 22, 30);
        assertEquals(22, Host.prefs().getInt("off_timer_hour", 0));
        assertEquals(main.getString(R.string.pref_timer_title, "10:30 PM"), settings.findPreference("pref_off_timer").getTitle());
        assertEquals(main.getString(R.string.info_timer_set, "10:30 PM"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        alarm = shadowOf(alarms).getNextScheduledAlarm();
        when.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(22, when.get(Calendar.HOUR_OF_DAY));

        // Unchecking cancels the alarm.
        click(settings, "pref_off_timer");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // With the box unchecked, a time picked checks it; a time already past today fires tomorrow.
        Calendar past = Calendar.getInstance();
        // One minute ago has already passed today, so the trigger must be later than now but
        // within one day.
        past.add(Calendar.MINUTE, -1);
        pickTime(settings, past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
        assertTrue(((CheckBoxPreference) settings.findPreference("pref_off_timer")).isChecked());
        long now = System.currentTimeMillis();
        alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);

        try {
            // send throws a checked exception; wrapping it keeps the test free of a throws clause.
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Host.idle();
        // The alarm stops the service and finishes Main; after destroy, notification 88 has the
        // timer's stopped title.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(main.isFinishing());
        service.destroy();
        Notification stopped = shadowOf(notifications()).getNotification(88);
        assertEquals(main.getString(R.string.stat_stopped_by_timer_title),
                stopped.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aboutShowsVersion() {
        PreferenceFragment settings = openSettings();
        // The entry's summary and the dialog's message both carry the version name.
        assertEquals("0.6.0", settings.findPreference("pref_about").getSummary());
        click(settings, "pref_about");
        assertEquals("Dimmer v0.6.0\n\n\u00a9 2019-2020 Sample Studio\n",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
