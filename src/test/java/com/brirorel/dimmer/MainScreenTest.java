/*
 * Drives the main screen and its link to the service, launching through Host and, where the
 * service matters, starting it from the intent Main sent. The slider first lightens the overlay's
 * black layer and then raises the backlight. The blue filter needs ads, and the expanded state
 * survives a relaunch. Quit and the notification's Exit action both stop the service, and a tap
 * outside finishes Main only when its setting is on. Other tests cover settings navigation, the
 * overlay permission flow with request code 99, the rate prompt, and the overlay's size after
 * rotation.
 */
package com.brirorel.dimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void sliderDimsOverlayThenBacklightAndSavesOnLift() {
        Activity main = Host.launch().get();
        Host.startService();
        SeekBar slider = main.findViewById(R.id.seekbar_main);

        // 100 plus the minimum 76 gives 176, and 265 - 176 = 89, so the black layer is alpha 89
        // with RGB 0, which is 89 << 24.
        slider.setProgress(100);
        Host.idle();
        // 100 + min 76 = 176: the overlay's alpha is 265 - 176.
        assertEquals(89 << 24, Host.layerColor(R.id.item_black_color));

        // 249 + 76 = 325, past what the overlay can lighten, so the black layer reads 0 and the
        // backlight rises to (325 - 255) / 255 = 70 / 255, about 0.275.
        slider.setProgress(249);
        Host.idle();
        assertEquals(0, Host.layerColor(R.id.item_black_color));
        assertEquals((325 - 255) / 255f, Host.backlight(), 0.001f);

        // setProgress does not call onStopTrackingTouch, so the lift is played by calling the
        // listener directly; only then is the progress saved.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals(249, Host.prefs().getInt("progress", 0));

        // A dim step sent to the service by broadcast carries the whole value, minimum included.
        Host.app().sendBroadcast(new Intent("android.dimly.DOWN").putExtra("progress", 176));
        Host.idle();
        // Sending 176 gives the same alpha 89 as slider progress 100, so the broadcast value
        // already includes the minimum.
        assertEquals(89 << 24, Host.layerColor(R.id.item_black_color));
    }

    @Test
    public void blueFilterNeedsAdsAndColoursBlueLayer() {
        Activity main = Host.launch().get();
        Host.startService();
        CompoundButton filter = main.findViewById(R.id.bluelight_filter_switch);

        // Without pref_show_ads the click is refused: the switch stays unchecked and the blue
        // layer stays 0.
        filter.performClick();
        Host.idle();
        assertFalse(filter.isChecked());
        assertEquals(0, Host.layerColor(R.id.item_bluefilter));

        // The preference is written directly, without the settings screen; the next click then
        // sticks.
        Host.prefs().edit().putBoolean("pref_show_ads", true).apply();
        filter.performClick();
        Host.idle();
        assertTrue(filter.isChecked());
        assertEquals(main.getResources().getColor(R.color.bluelight_filter), Host.layerColor(R.id.item_bluefilter));
    }

    @Test
    public void expandButtonTogglesExtraControlsAndKeepsState() {
        Activity main = Host.launch().get();
        ImageButton expand = main.findViewById(R.id.expand_more_button);
        View extra = main.findViewById(R.id.extra_controls_layout);
        // The extra controls start collapsed on a first launch.
        assertEquals(View.GONE, extra.getVisibility());

        expand.performClick();
        assertEquals(View.VISIBLE, extra.getVisibility());
        assertEquals(R.drawable.ic_expand_less_white_24dp, shadowOf(expand.getDrawable()).getCreatedFromResId());

        // A new launch reads the saved expanded state instead of starting collapsed.
        Activity again = Host.launch().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.extra_controls_layout).getVisibility());
        ImageButton expandAgain = again.findViewById(R.id.expand_more_button);
        expandAgain.performClick();
        assertEquals(View.GONE, again.findViewById(R.id.extra_controls_layout).getVisibility());
        // Collapsing also swaps the icon back to the expand-more drawable.
        assertEquals(R.drawable.ic_expand_more_white_24dp, shadowOf(expandAgain.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void quitTurnsDimmingOffAndLeavesStoppedNotification() throws Exception {
        Activity main = Host.launch().get();
        ServiceController<MainService> service = Host.startService();

        // Main finishes at once, but the service only stops after the queued TURN_OFF is delivered
        // by idle.
        main.findViewById(R.id.quit_button).performClick();
        assertTrue(main.isFinishing());
        Host.idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The controller has to run destroy explicitly; only after that are the overlay gone and
        // notification 88 showing the stopped title.
        service.destroy();
        assertNull(Host.overlay());
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification stopped = shadowOf(notifications).getNotification(88);
        assertEquals(Host.app().getString(R.string.stat_stopped_title),
                stopped.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The running notification's Exit action sends the same TURN_OFF.
        Host.launch();
        ServiceController<MainService> next = Host.startService();
        Notification running = shadowOf(next.get()).getLastForegroundNotification();
        // The first action of the foreground notification is taken as Exit; send fires its
        // PendingIntent.
        running.actions[0].actionIntent.send();
        Host.idle();
        assertTrue(shadowOf(next.get()).isStoppedBySelf());
    }

    @Test
    public void tapOutsideMinimizesOnlyWhenEnabled() {
        Activity main = Host.launch().get();
        ServiceController<MainService> service = Host.startService();
        // The setting is written after launch and takes effect, so it is read when the tap
        // happens.
        Host.prefs().edit().putBoolean("pref_minimize_tap", false).apply();
        main.findViewById(R.id.transparentView).performClick();
        assertFalse(main.isFinishing());

        Host.prefs().edit().putBoolean("pref_minimize_tap", true).apply();
        main.findViewById(R.id.transparentView).performClick();
        assertTrue(main.isFinishing());
        Host.idle();
        // Minimizing finishes Main only; the service keeps running and its overlay stays.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertNotNull(Host.overlay());
    }

    @Test
    public void settingsOpenAndReturnByToolbarAndBack() {
        Activity main = Host.launch().get();
        Host.openSettings(main);
        android.widget.Toolbar toolbar = main.findViewById(R.id.settings_toolbar);
        assertNotNull(toolbar);
        // The settings fragment replaces the main content, so the slider view is gone.
        assertNull(main.findViewById(R.id.seekbar_main));

        // performIdentifierAction runs a menu item without opening the menu.
        toolbar.getMenu().performIdentifierAction(R.id.action_contact_developer, 0);
        Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Contact opens a chooser whose wrapped intent is ACTION_SENDTO.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        toolbar.getMenu().performIdentifierAction(R.id.action_rate, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(Host.app()).getNextStartedActivity().getAction());

        // The toolbar's navigation button returns to the main screen.
        navigationButton(toolbar).performClick();
        Host.idle();
        assertNotNull(main.findViewById(R.id.seekbar_main));

        main.findViewById(R.id.settings_button).performClick();
        Host.idle();
        // The first back pops settings while Main stays; only the second back finishes Main.
        main.onBackPressed();
        Host.idle();
        assertNotNull(main.findViewById(R.id.seekbar_main));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Finds the toolbar's navigation button as its first ImageButton child and fails the test when
     * it has none.
     */
    private static View navigationButton(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                return toolbar.getChildAt(i);
        throw new AssertionError("The toolbar shows no navigation button");
    }

    @Test
    public void overlayPermissionIsAskedAndDenialOffersItAgain() {
        // open() is used instead of launch() because launch() would grant the permission again.
        ShadowSettings.setCanDrawOverlays(false);
        Activity main = Host.open().get();
        // While the permission is missing, Main starts no service and asks for the permission with
        // code 99 instead.
        assertNull(shadowOf(Host.app()).peekNextStartedService());
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(99, ask.requestCode);
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", ask.intent.getAction());

        // A denial shows a dialog, and its positive button asks again with the same request code.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(99, shadowOf(main).peekNextStartedActivityForResult().requestCode);

        // A second denial followed by the negative button finishes Main.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(main.isFinishing());

        // The permission is granted before the result arrives, so RESULT_OK leads Main to start
        // MainService.
        Activity granted = Host.open().get();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(granted).receiveResult(shadowOf(granted).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(MainService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void ratePromptShowsOnSeventhLaunchAndOpensStore() {
        // Starting from a stored count of 5, the next launch shows no prompt and the one after
        // shows it.
        Host.prefs().edit().putInt("launch_count", 5).apply();
        Host.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Host.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getString(R.string.dialog_rate_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent store = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link ends with the app's package name as its id parameter.
        assertTrue(store.getData().toString().endsWith("id=com.brirorel.dimmer"));
    }

    @Test
    public void rotationResizesOverlayToScreenPlus256() {
        Host.launch();
        ServiceController<MainService> service = Host.startService();
        // Switching the qualifiers to landscape does not call the service on its own, so
        // onConfigurationChanged is passed the new configuration directly.
        RuntimeEnvironment.setQualifiers("+land");
        service.get().onConfigurationChanged(Host.app().getResources().getConfiguration());
        Point size = new Point();
        ((WindowManager) Host.app().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        assertTrue(size.x > size.y);
        ViewGroup.LayoutParams params = Host.overlay().getLayoutParams();
        // The overlay is 256 larger than the real display in each dimension, checked here after
        // the width has become the larger side.
        assertEquals(size.x + 256, params.width);
        assertEquals(size.y + 256, params.height);
    }
}
