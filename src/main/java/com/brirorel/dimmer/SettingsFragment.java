/*
 * Builds the settings screen from the preferences XML and wires each entry to its effect. These
 * effects are configure broadcasts for the sticky notification and shake options, the minimum and
 * maximum brightness dialogs, and an off timer whose time is kept as "off_timer_hour" and
 * "off_timer_minute" (default 7:00). Choosing a time goes through TimePickerFragment, which calls
 * onTimeSet here because this fragment is set as its target. The fragment also watches shared
 * preferences for "pref_show_ads"; when it turns false, it switches off the notification, the
 * timer and the blue light filter and tells the DimListener. onAttach must run before onCreate,
 * because setUpPreferences uses the stored activity.
 */
package com.brirorel.dimmer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brirorel.dimmer.helper.AppUtils;
import com.brirorel.dimmer.helper.DimListener;
import com.brirorel.dimmer.helper.TimerScheduler;

import java.util.Calendar;

public class SettingsFragment extends PreferenceFragment
        implements TimePickerDialog.OnTimeSetListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private final String tag = SettingsFragment.class.getSimpleName();
    private SharedPreferences preferences;
    private TimerScheduler offTimer;
    private CheckBoxPreference offTimerPreference;
    private DimListener listener;
    /**
     * Host activity kept from onAttach; it is used for broadcasts, toasts, dialogs and time
     * formatting.
     */
    private Activity activity;

    private String formatTime(Calendar time) {
        // Follows the user's 12- or 24-hour setting for the activity's context.
        java.text.DateFormat df = DateFormat.getTimeFormat(activity);
        return df.format(time.getTime());
    }

    private void setUpPreferences() {
        Preference stickyNotificationPreference =
                findPreference("pref_sticky_notification");
        stickyNotificationPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The change listener runs before the new value is saved, so the broadcast
                        // carries newValue rather than the stored preference; returning true lets
                        // the value be saved.
                        boolean isChecked = (Boolean) newValue;
                        Intent intent = new Intent("android.dimly.CONFIGURE");
                        intent.putExtra("com.android.dimly.stickyNotification", isChecked);
                        activity.sendBroadcast(intent);
                        return true;
                    }
                });

        Preference minBrightnessPreference = findPreference("pref_min_brightness");
        minBrightnessPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MinBrightnessDialogFragment minDialog = new MinBrightnessDialogFragment();
                // The dialog reaches the DimListener through the same host activity as this
                // fragment.
                minDialog.show(getFragmentManager(), "fragment_min_brightness");
                return true;
            }
        });

        Preference maxBrightnessPreference = findPreference("pref_max_brightness");
        maxBrightnessPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MaxBrightnessDialogFragment maxDialog = new MaxBrightnessDialogFragment();
                maxDialog.show(getFragmentManager(), "fragment_max_brightness");
                return true;
            }
        });

        ListPreference listPreference = (ListPreference)
                findPreference("pref_shake_override");
        // The stored value is a string index into shakeEntries; the default "2" picks the third
        // entry as the summary.
        listPreference.setSummary(getResources().getStringArray(R.array.shakeEntries)[Integer
                .parseInt(preferences.getString("pref_shake_override",
                        "2"))]);
        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String shakeValue = newValue.toString();

                Intent intent = new Intent("android.dimly.CONFIGURE");
                intent.putExtra("com.android.dimly.shakeToRestore", Integer.parseInt(shakeValue));
                activity.sendBroadcast(intent);

                // Uses newValue because the stored preference still holds the old choice while
                // this listener runs.
                preference.setSummary(getResources().getStringArray(R.array.shakeEntries)
                        [Integer.parseInt(shakeValue)]);

                return true;
            }
        });

        offTimer = new TimerScheduler(activity);
        offTimerPreference = (CheckBoxPreference)
                findPreference("pref_off_timer");
        offTimerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean timerChecked = (Boolean) newValue;
                Log.d(tag, "Timer preference: " + timerChecked);
                // Checking the box schedules the timer at the stored time and shows when it will
                // fire; unchecking it cancels the timer.
                if (timerChecked) {
                    showTimerSetToast();
                } else {
                    offTimer.cancelOffTimer();
                }
                return true;
            }
        });
        // Needs offTimerPreference, so it must follow the lookup above.
        updateTimerTitle();

        Preference timePrefPicker = findPreference("pref_off_timer_time");
        timePrefPicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showTimePicker();
                return true;
            }
        });

        final String versionName = AppUtils.getVersionName(activity);

        Preference aboutPreference = findPreference("pref_about");
        aboutPreference.setSummary(versionName);
        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                alertDialogBuilder.setMessage(new StringBuilder()
                        .append(String.format("Dimmer v%s\n", versionName))
                        .append("\n")
                        .append("\u00a9 2019-2020 Sample Studio\n"));

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                return true;
            }
        });
    }

    private void showTimerSetToast() {
        // scheduleOffTimer returns the time the timer was set for, and that time is formatted into
        // the toast text.
        Calendar time = offTimer.scheduleOffTimer(
                preferences.getInt("off_timer_hour", 7),
                preferences.getInt("off_timer_minute", 0));
        String formatedTime = formatTime(time);
        Toast.makeText(activity,
                String.format(getString(R.string.info_timer_set), formatedTime), Toast.LENGTH_LONG).show();
    }

    private void updateTimerTitle() {
        // Builds today's date with the stored hour and minute only to format the title; the date
        // part is never shown.
        Calendar currentTime = Calendar.getInstance();
        int scheduledHour = preferences.getInt("off_timer_hour", 7);
        int scheduledMinute = preferences.getInt("off_timer_minute", 0);
        currentTime.set(Calendar.HOUR_OF_DAY, scheduledHour);
        currentTime.set(Calendar.MINUTE, scheduledMinute);
        currentTime.set(Calendar.SECOND, 0);
        String formatedTime = formatTime(currentTime);
        offTimerPreference.setTitle(
                String.format(getString(R.string.pref_timer_title), formatedTime));
    }

    public void showTimePicker() {
        int hour = preferences.getInt("off_timer_hour", 7);
        int minute = preferences.getInt("off_timer_minute", 0);

        DialogFragment timePickerFragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        timePickerFragment.setArguments(args);
        // The picker casts its target to OnTimeSetListener, so this fragment receives the chosen
        // time in onTimeSet.
        timePickerFragment.setTargetFragment(this, 0);
        timePickerFragment.show(getFragmentManager(), "timePicker");
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(tag, "onAttach");
        super.onAttach(activity);
        this.activity = activity;
        try {
            // The host activity must implement DimListener; a failed cast is rethrown with a
            // message naming the activity.
            listener = (DimListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DimListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // Must come before setUpPreferences, which reads the shake choice and the timer time from
        // it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Unregistered in onDestroy.
        preferences.registerOnSharedPreferenceChangeListener(SettingsFragment.this);

        setUpPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The superclass view is discarded in favour of the custom layout with its own toolbar.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_configuration, container, false);
        Toolbar myToolbar = (Toolbar) view.findViewById(R.id.settings_toolbar);
        myToolbar.setTitle(getString(R.string.settings));

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigation button returns to the previous back-stack entry.
                getFragmentManager().popBackStack();
            }
        });

        myToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_contact_developer) {
                    // Both menu actions are handed to AppUtils with the host activity.
                    AppUtils.sendFeedback(getActivity());
                } else if (item.getItemId() == R.id.action_rate) {
                    AppUtils.openPlayStore(getActivity());
                }
                // Returning false reports the item as not consumed.
                return false;
            }
        });
        myToolbar.inflateMenu(R.menu.menu_settings);

        return view;
    }

    @Override
    public void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(SettingsFragment.this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.w(tag, "onDetach");
        super.onDetach();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
        // Only "pref_show_ads" is handled; every other key, including the blue light write made
        // inside this case, falls through to the default.
        switch (key) {
            case "pref_show_ads":
                Log.d(tag, "Ad preference changed");
                boolean newAdStatus = sharedPreferences.getBoolean(key, false);

                if (!newAdStatus) {
                    // Ads were disabled. Stop persistent notification and disable bluelight filter
                    CheckBoxPreference stickyNotificationPreference = (CheckBoxPreference)
                            findPreference("pref_sticky_notification");
                    // Setting a preference's checked state from code does not call its change
                    // listener, so the notification broadcast is sent here explicitly.
                    stickyNotificationPreference.setChecked(false);
                    Intent intent = new Intent("android.dimly.CONFIGURE");
                    intent.putExtra("com.android.dimly.stickyNotification", false);
                    activity.sendBroadcast(intent);

                    // Disable auto off timer
                    offTimerPreference.setChecked(false);
                    // For the same reason, unchecking the box from code does not run its listener,
                    // so the timer is cancelled directly.
                    offTimer.cancelOffTimer();

                    sharedPreferences.edit().putBoolean("pref_bluelight_filter", false).apply();
                    // The main slider's brightness is its offset plus the minimum; with nothing
                    // stored it is 325 + 76 = 401, and it is sent with the filter turned off.
                    final int progress = sharedPreferences.getInt("progress", 325)
                            + sharedPreferences.getInt("min_brightness", 76);
                    listener.onProgressChanged(progress, false);

                    Toast.makeText(activity, R.string.info_show_ads, Toast.LENGTH_LONG).show();
                }
                // Runs for both values, so turning ads on loads the ad again.
                listener.setAdsEnabled(newAdStatus);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
        SharedPreferences.Editor editor = preferences.edit();
        // Choosing a time also checks the timer box and schedules the timer.
        editor.putBoolean("pref_off_timer", true);
        editor.putInt("off_timer_hour", hourOfDay);
        editor.putInt("off_timer_minute", minutes);
        // apply updates the in-memory preferences at once, so the title and the toast below read
        // the new hour and minute.
        editor.apply();
        updateTimerTitle();
        // Checking the box from code does not run its change listener, so showTimerSetToast is
        // called next to schedule the timer.
        offTimerPreference.setChecked(true);
        showTimerSetToast();
    }

}
