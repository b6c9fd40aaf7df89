/*
 * Handles only the override action and logs every other one. It stores a slider progress in the
 * default shared preferences.
 */
package com.brirorel.dimmer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class ActionReceiver extends BroadcastReceiver {

    private String tag = ActionReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d(this.tag, "Received intent action: " + action);

        if (action.equals("android.dimly.OVERRIDE")) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Without the extra, 510 is stored. With it, the extra minus min_brightness is stored,
            // e.g. 300 − 76 = 224.
            int progress = 510;
            if (intent.hasExtra("progress"))
                progress = intent.getIntExtra("progress", 275) - preferences.getInt("min_brightness", 76);

            Log.d(this.tag, "Overriding persisted progress with value: " + progress);
            preferences.edit().putInt("progress", progress).apply();
        }
    }
}
