package com.brirorel.dimmer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Plays Android's part for the app as a user starts it: the launcher opens Main, and the service
 * that Main asks for is started with Main's own intent.
 */
class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's default preferences, where the screens keep their settings. */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Launches Main from the launcher, the overlay permission granted as in system settings. */
    static ActivityController<Main> launch() {
        // Main asks for the permission and starts no service without it, so every launch grants it
        // first.
        ShadowSettings.setCanDrawOverlays(true);
        return open();
    }

    /** Launches Main from the launcher, with the overlay permission as it stands. */
    static ActivityController<Main> open() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(Main.class, launcher).setup();
    }

    /** Starts the service that the app last asked for, as Android would. */
    static ServiceController<MainService> startService() {
        // Takes the intent off Robolectric's queue. A second call needs a new request from Main,
        // such as another launch.
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null)
            throw new IllegalStateException("The app asked for no service");
        // Flags 0 and start id 1, as for the first start of a service.
        return Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
    }

    /** Lets the main thread deliver what is queued (broadcasts, fragment transactions). */
    static void idle() {
        // Nothing queued on the main looper runs until this is called. An assertion made right
        // after a click sees the state from before the resulting broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window that the service added over the screen. */
    static View overlay() {
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        // Only a window of type 2006 counts. This returns null once the service has removed it, so
        // layerColor and backlight need the overlay to be shown.
        for (View view : windows.getViews())
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == 2006)
                return view;
        return null;
    }

    /** The colour of one layer (item_black_color or item_bluefilter) of the overlay. */
    static int layerColor(int id) {
        LayerDrawable layers = (LayerDrawable) overlay().getBackground();
        // GradientDrawable.getColor returns a ColorStateList, and its default colour is the solid
        // colour set on the layer.
        return ((GradientDrawable) layers.findDrawableByLayerId(id)).getColor().getDefaultColor();
    }

    /** The backlight value that the overlay's window asks for. */
    static float backlight() {
        return ((WindowManager.LayoutParams) overlay().getLayoutParams()).screenBrightness;
    }

    /** Opens the settings screen with the slider's settings button. */
    static PreferenceFragment openSettings(Activity main) {
        main.findViewById(R.id.settings_button).performClick();
        // The settings fragment arrives by a transaction that commits only when the looper runs.
        Host.idle();
        return (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps the entry with this key in the settings list; what it queues is left to idle(). */
    static void click(PreferenceFragment settings, String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        // Every entry with the key is tapped. A key that matches nothing taps nothing and raises
        // no error.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
    }
}
