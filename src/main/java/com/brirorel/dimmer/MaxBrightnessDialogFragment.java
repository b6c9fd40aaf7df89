/*
 * Shows a dialog for choosing the maximum brightness with a slider whose position is an offset
 * above 255, so the chosen value lies between 255 and 510. While the user drags, each position is
 * sent to the DimListener as a live preview. When the drag ends, the main slider's brightness is
 * sent back. Pressing OK stores the value under "max_brightness" and broadcasts it in a configure
 * intent; cancelling stores nothing.
 */
package com.brirorel.dimmer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.brirorel.dimmer.helper.DimListener;

@TargetApi(11)
public class MaxBrightnessDialogFragment extends DialogFragment {

    private final String tag = MaxBrightnessDialogFragment.class.getSimpleName();
    private DimListener listener;

    @Override
    public void onAttach(Activity activity) {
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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Absolute brightness of the main slider, restored after each preview; with nothing stored
        // it is 325 + 76 = 401.
        final int previousProgress =
                preferences.getInt("progress", 325)
                        + preferences.getInt("min_brightness", 76);
        final int savedBrightness = preferences.getInt("max_brightness", 325);

        View dialogLayout = getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_brightness_max, null);
        final SeekBar bar = (SeekBar) dialogLayout.findViewById(R.id.seekbar);

        // The slider's progress is an offset above 255
        bar.setMax(255);
        // Set before the change listener is attached, so opening the dialog does not trigger a
        // preview; the default 325 puts the thumb at 70.
        bar.setProgress(savedBrightness - 255);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Position 100, for example, previews brightness 355.
                int realProgress = progress + 255;
                Log.d(tag, "PROGRESS CHANGED: " + realProgress);
                listener.updateProgress(realProgress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Sends the current position as soon as a touch starts, before any movement.
                listener.updateProgress(seekBar.getProgress() + 255);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(tag, "STOP TRACKING. Previous progress: " + previousProgress);
                // Restores the main slider's brightness once the finger lifts, so the preview only
                // lasts while dragging.
                listener.updateProgress(previousProgress);
            }
        });

        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(getActivity(), R.style.CustomDialogTheme);

        alertDialogBuilder.setView(dialogLayout);
        alertDialogBuilder.setTitle(getString(R.string.pref_max_brightness));
        alertDialogBuilder.setMessage(getString(R.string.info_brightness_limit));

        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read from the bar when OK is pressed, not taken from the last preview; position
                // 70 stores 325.
                int maxBrightness = bar.getProgress() + 255;
                preferences.edit().putInt("max_brightness",
                        maxBrightness).apply();

                Intent intent = new Intent("android.dimly.CONFIGURE");
                intent.putExtra("com.android.dimly.maxBrightness", maxBrightness);
                // The broadcast tells receivers outside this fragment about the new limit;
                // MainSliderFragment instead re-reads it from preferences in onResume.
                getActivity().sendBroadcast(intent);
            }
        });

        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return alertDialogBuilder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
