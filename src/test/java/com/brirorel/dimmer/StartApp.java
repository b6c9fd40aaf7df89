/*
 * Runs the app once as a user would start it, with no assertions, and reports what it shows. It
 * launches Main, starts the service Main asked for, prints the slider, extra controls and filter
 * state, then the overlay's two layer colours, backlight and notification title. It then writes a
 * PNG of white with the overlay's layers and Main's window drawn over it. NATIVE graphics mode
 * gives the bitmap real drawn pixels.
 */
package com.brirorel.dimmer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: runs the app under Robolectric as a user starts it, prints what the
 * screen shows and what the service did, and writes target/screen.png. Run by `mvn -Pstart test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity main = Host.launch().get();
        MainService service = Host.startService().get();
        // Idle delivers what the service queued before anything is read.
        Host.idle();

        SeekBar slider = main.findViewById(R.id.seekbar_main);
        View extra = main.findViewById(R.id.extra_controls_layout);
        CompoundButton filter = main.findViewById(R.id.bluelight_filter_switch);
        System.out.println("Screen: slider " + slider.getProgress() + " of " + slider.getMax()
                + ", extra controls " + (extra.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", blue-light filter switch " + (filter.isChecked() ? "on" : "off"));

        // The overlay's own layer drawable is kept to draw into the screenshot.
        LayerDrawable layers = (LayerDrawable) Host.overlay().getBackground();
        int black = Host.layerColor(R.id.item_black_color);
        int blue = Host.layerColor(R.id.item_bluefilter);
        Notification running = shadowOf(service).getLastForegroundNotification();
        // %08X prints ARGB as eight hex digits with alpha first; an alpha of 89 and RGB 0 print as
        // 59000000.
        System.out.println(String.format("Service: overlay black layer #%08X, blue layer #%08X, backlight %.2f, notification \"%s\"",
                black, blue, Host.backlight(), running.extras.getCharSequence(Notification.EXTRA_TITLE)));

        // What the user sees: a light screen behind, the dim overlay over it, then the slider.
        View decor = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // White stands in for a bright screen behind the overlay.
        canvas.drawColor(Color.WHITE);
        // The drawable's bounds must cover the bitmap, or it draws nothing.
        layers.setBounds(0, 0, screen.getWidth(), screen.getHeight());
        layers.draw(canvas);
        // The window is drawn last, so the slider sits above the dimming as on the device.
        decor.draw(canvas);
        File png = new File("target/screen.png");
        // try-with-resources closes the file even if compress fails.
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
