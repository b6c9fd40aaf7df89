/*
 * Checks the ad setting end to end through Host. Switching it on from the settings list shows the
 * banner, starts a load with a fixed set of test devices, and lets the blue-light filter switch
 * stay on. Switching it off while the banner shows also clears the sticky notification, the off
 * timer alarm and the filter, and re-applies the slider's brightness. At launch an ad is requested
 * only past a stored launch count and only with the setting on.
 */
package com.brirorel.dimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.CompoundButton;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void showAdsOnLoadsAdHidesItOnFailureAndAllowsFilter() {
        Activity main = Host.launch().get();
        AdView adView = main.findViewById(R.id.adView);
        PreferenceFragment settings = Host.openSettings(main);

        // The click only queues its work, so the banner's visibility and listener are checked
        // while the ad is still shown, before any idle.
        Host.click(settings, "pref_show_ads");
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertNotNull(adView.getAdListener());
        // Set equality ignores order, so only the three ids matter: one literal and two from
        // string resources.
        assertEquals(new LinkedHashSet<>(Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB",
                        main.getString(R.string.test_device_motog), main.getString(R.string.test_device_nexus4))),
                adView.getRequest().getTestDevices());
        // Letting the queued work run ends the load, and afterwards the banner is GONE, which the
        // test name ties to the load failing.
        Host.idle();
        assertEquals(View.GONE, adView.getVisibility());

        // Back pops the settings screen; idle finishes that transaction so the main layout's views
        // can be found again.
        main.onBackPressed();
        Host.idle();
        CompoundButton filter = main.findViewById(R.id.bluelight_filter_switch);
        // With ads on, the click sticks, unlike the refused click in MainScreenTest.
        filter.performClick();
        assertTrue(filter.isChecked());
    }

    @Test
    public void showAdsOffTurnsOffExtrasAndRemovesAd() {
        // Both settings start on so the switch-off has something to clear.
        Host.prefs().edit().putBoolean("pref_show_ads", true).putBoolean("pref_bluelight_filter", true).apply();
        Activity main = Host.launch().get();
        ServiceController<MainService> service = Host.startService();
        PreferenceFragment settings = Host.openSettings(main);
        // Checking the off timer schedules an alarm, and the assert below confirms there is one
        // for the switch-off to cancel.
        Host.click(settings, "pref_off_timer");
        Host.idle();
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // Off, on again (the ad loads), then off while the ad shows.
        Host.click(settings, "pref_show_ads");
        // The setting started on, so the first click turns it off and this second click turns it
        // on again.
        Host.click(settings, "pref_show_ads");
        AdView adView = main.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        // This third click turns ads off while the banner is visible, and the banner goes GONE at
        // once, before idle.
        Host.click(settings, "pref_show_ads");
        assertEquals(View.GONE, adView.getVisibility());
        // Idle delivers what the switch-off queued, including the change the service writes to its
        // own preferences.
        Host.idle();

        assertFalse(((CheckBoxPreference) settings.findPreference("pref_sticky_notification")).isChecked());
        // The default passed to getBoolean is true, so false proves the service wrote the value.
        assertFalse(service.get().getSharedPreferences("dimlyservice_prefs", 0).getBoolean("sticky_notification", true));
        assertFalse(((CheckBoxPreference) settings.findPreference("pref_off_timer")).isChecked());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertFalse(Host.prefs().getBoolean("pref_bluelight_filter", true));
        assertEquals(0, Host.layerColor(R.id.item_bluefilter));
        // Saved slider progress (default 325) plus the minimum 76, re-applied.
        assertEquals((325 + 76 - 255) / 255f, Host.backlight(), 0.001f);
        assertEquals(main.getString(R.string.info_show_ads), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adLoadsAtLaunchFromNinthLaunchWithSettingOn() {
        // Starting from a stored count of 7, the next launch makes no request and the one after
        // does.
        Host.prefs().edit().putInt("launch_count", 7).putBoolean("pref_show_ads", true).apply();
        AdView adView = Host.launch().get().findViewById(R.id.adView);
        assertNull(adView.getRequest());

        adView = Host.launch().get().findViewById(R.id.adView);
        assertNotNull(adView.getRequest());
        assertNotNull(adView.getAdListener());

        // Once the setting is off, a launch beyond that count still makes no request.
        Host.prefs().edit().putBoolean("pref_show_ads", false).apply();
        adView = Host.launch().get().findViewById(R.id.adView);
        assertNull(adView.getRequest());
    }
}
