/*
 * Checks under Robolectric that launching the main activity shows a slider set to its top value,
 * and that starting MainService adds an overlay with a background and runs in the foreground with
 * the running title.
 */
package com.brirorel.dimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchShowsSliderAndServiceDimsInForeground() {
        Activity main = Host.launch().get();
        SeekBar slider = main.findViewById(R.id.seekbar_main);
        assertEquals(325 - 76, slider.getMax());
        // Progress equal to max means the slider opens at the top of its 249-step range.
        assertEquals(slider.getMax(), slider.getProgress());

        MainService service = Host.startService().get();
        View overlay = Host.overlay();
        assertNotNull(overlay);
        assertNotNull(overlay.getBackground());
        // This reads the notification last passed to startForeground, so the check fails if the
        // service never entered the foreground.
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertEquals(main.getString(R.string.stat_running_title),
                running.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
