/*
 * Shows a dialog for choosing the minimum brightness directly as a slider position from 0 to 204.
 * Each position is previewed through the DimListener while the user drags, and the main slider's
 * brightness is restored when the drag ends. Positions below 25 are refused with a warning until
 * the user confirms that warning with OK; after that, lower values pass through for the rest of
 * this fragment instance's life. OK stores the position under "min_brightness".
 */
package com.brirorel.dimmer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.brirorel.dimmer.helper.DimListener;

public class MinBrightnessDialogFragment extends DialogFragment {

    private final String tag = MinBrightnessDialogFragment.class.getSimpleName();
    private DimListener listener;

    private SeekBar seekBar;
    /**
     * Kept so that repeated progress events while the warning is open do not stack more warning
     * dialogs.
     */
    private AlertDialog warningDialog;
    /**
     * Starts true for each new fragment instance; only the warning's OK button clears it.
     */
    private boolean warningEnabled = true;

    private void showLowBrightnessWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.info_brightness_low);
        builder.setPositiveButton(getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only OK lifts the limit; cancelling keeps values below 25 blocked.
                        warningEnabled = false;
                    }
                });

        builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        warningDialog = builder.create();
        warningDialog.show();
    }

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
        int savedBrightness =
                preferences.getInt("min_brightness", 76);
        // Absolute brightness of the main slider, restored when a drag ends; with nothing stored
        // it is 325 + 76 = 401.
        final int previousProgress =
                preferences.getInt("progress", 325)
                        + savedBrightness;

        View dialogLayout = getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_brightness_min, null);
        seekBar = (SeekBar) dialogLayout.findViewById(R.id.seekbar);

        int maxProgress = 204;
        Log.d(tag, "Max value: " + maxProgress);
        seekBar.setMax(maxProgress);

        Log.d(tag, "Retrieved minimum brightness: " + savedBrightness);
        // Set before the change listener is attached, so opening the dialog shows the saved value
        // without sending a preview.
        seekBar.setProgress(savedBrightness);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(tag, "PROGRESS CHANGED: " + progress);
                // Dragging to 10 with the warning active moves the thumb to 25. That setProgress
                // fires this callback again with 25, which takes the else branch and previews 25.
                if ((progress < 25) && warningEnabled) {
                    // Set progress to minimum allowed value
                    seekBar.setProgress(25);

                    // The warning is created fresh only when none exists yet or the previous one
                    // has been dismissed.
                    if (warningDialog == null || !warningDialog.isShowing()) {
                        showLowBrightnessWarning();
                    }
                } else {
                    // Unlike the maximum dialog, the position is the brightness itself, with no
                    // offset added.
                    listener.updateProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.updateProgress(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.updateProgress(previousProgress);
            }
        });

        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(getActivity(), R.style.CustomDialogTheme);

        alertDialogBuilder.setView(dialogLayout);
        alertDialogBuilder.setTitle(getString(R.string.pref_min_brightness));
        alertDialogBuilder.setMessage(getString(R.string.info_brightness_limit));

        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read from the bar at OK time. The main slider picks up the new lower bound in
                // its onResume, where its range becomes the maximum minus this value.
                preferences.edit().putInt("min_brightness",
                        seekBar.getProgress()).apply();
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
