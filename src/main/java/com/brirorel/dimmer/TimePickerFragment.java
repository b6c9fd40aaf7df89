/*
 * Shows a time picker preset to the "hour" and "minute" arguments, defaulting to 7:00, in the
 * user's 12- or 24-hour format.
 */
package com.brirorel.dimmer;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

public class TimePickerFragment extends DialogFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int hour = getArguments().getInt("hour", 7);
        int minute = getArguments().getInt("minute", 0);
        boolean is24Time = DateFormat.is24HourFormat(getActivity());
        // The target fragment must implement OnTimeSetListener, or the cast throws; it receives
        // the chosen time.
        return new TimePickerDialog(getActivity(), (TimePickerDialog.OnTimeSetListener)getTargetFragment(), hour, minute, is24Time);
    }
}
