/*
 * Shows the main brightness slider and its buttons. It turns slider positions into brightness
 * values for the host activity's DimListener and keeps them in the default shared preferences. The
 * slider stores an offset above the minimum brightness, so a position p means brightness p +
 * minBrightness, and its range is the stored maximum minus the minimum. onAttach must supply the
 * listener and onCreate the preferences before onCreateView builds the controls. onResume re-reads
 * the limits and the position, and a preference listener keeps the slider in step when "progress"
 * is written elsewhere.
 */
package com.brirorel.dimmer;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brirorel.dimmer.helper.DimListener;

public class MainSliderFragment extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String logTag = MainSliderFragment.class.getSimpleName();
    private LinearLayout extraControls;
    private SwitchCompat bluelightSwitch;
    private ImageButton expandButton;
    private ImageButton settingsButton;
    private ImageButton quitButton;
    private SharedPreferences preferences;
    private SeekBar seekBar;
    private DimListener listener;
    /**
     * Lower brightness bound read by updateMaxSeekBar; it is added to every slider position before
     * that position reaches the listener.
     */
    private int minBrightness;

    private void setUpView(View view) {
        Log.d(logTag, "setUpView");
        extraControls = (LinearLayout) view.findViewById(R.id.extra_controls_layout);
        seekBar = (SeekBar) view.findViewById(R.id.seekbar_main);
        // The range and minBrightness must be set before the change listener is attached and the
        // saved position restored, or the first reported values would use a stale offset.
        updateMaxSeekBar();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires on every move, including setProgress calls from code; with the default
                // minimum of 76, position 100 sends brightness 176.
                listener.updateProgress(progress + minBrightness);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                final int progress = seekBar.getProgress();
                Log.d(logTag, "Saving progress: " + progress);
                // Only the slider offset is saved, and only when a drag ends, so intermediate
                // positions are previewed but not written.
                preferences.edit().putInt("progress", progress).apply();
            }
        });

        // Runs after the listener is attached, so a restored position that differs from the
        // current one is also sent on to the listener as a brightness.
        restoreProgress();

        expandButton = (ImageButton) view.findViewById(R.id.expand_more_button);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleExtraControls();
            }
        });
        // Reapplies the remembered expanded state; the visibility check keeps the toggle from
        // collapsing panels that are already shown.
        if (preferences.getBoolean("extracontrols", false) &&
                (extraControls.getVisibility() != LinearLayout.VISIBLE)) {
            toggleExtraControls();
        }

        quitButton = (ImageButton) view.findViewById(R.id.quit_button);
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onReset();
            }
        });

        bluelightSwitch = (SwitchCompat) view.findViewById(R.id.bluelight_filter_switch);
        bluelightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The filter can only be turned on while "pref_show_ads" is true; otherwise the
                // switch is forced back off and nothing is saved or sent.
                if (isAdsEnabled()) {
                    preferences.edit().putBoolean("pref_bluelight_filter", isChecked).apply();
                    // Passes null in place of a brightness value, together with the new filter
                    // state.
                    listener.onProgressChanged(null, isChecked);
                } else {
                    buttonView.setChecked(false);
                }
            }
        });
        // The change listener is already attached, so turning the switch on here also rewrites the
        // preference and notifies the listener.
        bluelightSwitch.setChecked(isAdsEnabled() && isBluelightFilterOn());

        settingsButton = (ImageButton) view.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSettingsRequested();
            }
        });

        setUpTapToMinimize(view);
    }

    private void restoreProgress() {
        // The stored value is a slider offset, not a brightness; the SeekBar clamps values beyond
        // its current maximum.
        final int savedProgressValue = preferences.getInt("progress", 275);
        Log.d(logTag, "Retrieved previously saved brightness value: " + savedProgressValue);
        seekBar.setProgress(savedProgressValue);
    }

    private void setUpTapToMinimize(View view) {
        view.findViewById(R.id.transparentView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the transparent area closes the screen unless "pref_minimize_tap" was
                // turned off; it defaults to true.
                if (preferences.getBoolean("pref_minimize_tap", true)) {
                    listener.onFinishRequested();
                }
            }
        });
    }

    private boolean isAdsEnabled() {
        return preferences.getBoolean("pref_show_ads", false);
    }

    private boolean isBluelightFilterOn() {
        return preferences.getBoolean("pref_bluelight_filter", false);
    }

    private void toggleExtraControls() {
        // The new state is the opposite of the current visibility; it is persisted so setUpView
        // can restore it the next time the view is built.
        final boolean exposeExtraControls = !(extraControls.getVisibility() == LinearLayout.VISIBLE);

        preferences.edit().putBoolean("extracontrols", exposeExtraControls).apply();
        extraControls.setVisibility(exposeExtraControls ? LinearLayout.VISIBLE : LinearLayout.GONE);

        final int imageResource = exposeExtraControls
                ? R.drawable.ic_expand_less_white_24dp : R.drawable.ic_expand_more_white_24dp;
        expandButton.setImageDrawable(getResources().getDrawable(imageResource));
    }

    private void updateMaxSeekBar() {
        // With the defaults of 76 and 325, the slider runs from 0 to 249, covering brightness 76
        // to 325.
        minBrightness = preferences.getInt("min_brightness", 76);
        // The slider covers the range between the minimum and maximum brightness
        final int maxProgress = preferences.getInt("max_brightness", 325)
                - minBrightness;
        Log.d(logTag, "Max seekbar value is: " + maxProgress);
        seekBar.setMax(maxProgress);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(logTag, "onAttach");
        super.onAttach(activity);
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
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered here and unregistered in onDestroy, so the listener stays active for the
        // whole fragment lifetime, including periods without a view.
        preferences.registerOnSharedPreferenceChangeListener(MainSliderFragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_slider_bar, container,
                false);
        setUpView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(MainSliderFragment.this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the limits and the position so that changes saved while the fragment was
        // paused, such as by the brightness dialogs, take effect.
        updateMaxSeekBar();
        restoreProgress();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("progress")) {
            final int progress = sharedPreferences.getInt(key, 275);
            final int currentProgress = seekBar.getProgress();
            // When this fragment saved the value itself, the positions already match, so the
            // slider is left alone and no extra callback fires.
            if (progress != currentProgress) {
                Log.d(logTag, "Updating slider with progress value: " + progress);
                seekBar.setProgress(progress);
            }
        }
    }

}
