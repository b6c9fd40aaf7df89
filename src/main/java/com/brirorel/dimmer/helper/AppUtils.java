package com.brirorel.dimmer.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.brirorel.dimmer.R;
import com.brirorel.dimmer.model.DimLevel;

public class AppUtils {

    private static String TAG = AppUtils.class.getSimpleName();

    /**
     * Progress up to 265 dims with the overlay; above it, dimming goes through the backlight.
     */
    private static int maxProgress = 265;

    private static float dimStep = 0.04f;

    /**
     * Convert the progress value of the SeekBar to the correct DimLevel transparency and backlight values.
     * @param progress SeekBar Progress
     */
    public static DimLevel toDimLevel(int progress) {
        // Example: progress 100 gives alpha 165 and backlight 0.04; progress 0 gives 265, capped
        // to 255.
        int alpha;
        float backlight;

        // A small progress value will result in a darker overlay and the minimum backlight.
        if (progress <= maxProgress) {
            alpha = maxProgress - progress;
            if (alpha > 255) {
                alpha = 255;
            }
            backlight = dimStep;
        }
        //  A larger progress value will result in the lightest possible transparency, but a larger backlight.
        else {
            alpha = 0;
            // Example: progress 300 gives (300-255)/255 ≈ 0.18. Just above 265 this is about 0.04,
            // so it meets dimStep.
            backlight = (progress - 255) / 255.0f;
        }

        // Shift our alpha component to it's location in the 32-bit int color component.
        int color = alpha << 24;

        Log.d(TAG, String.format("Progress: %d, Backlight: %f, Color: %d", progress, backlight, color));

        // Create our DimLevel instance.
        DimLevel dimLevel = new DimLevel(backlight, color);
        return dimLevel;
    }

    /**
     * Get the version name of the app.
     *
     * @return Version name
     */
    public static String getVersionName(Context context) {
        // Returns an empty string when the package lookup fails.
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TAG", e.getMessage());
        }
        return versionName;
    }

    /**
     * Open our page on the Play Store.
     */
    public static void openPlayStore(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.brirorel.dimmer")));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Cound not find app in Google Play", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the user's email client with the app version in the subject.
     */
    public static void sendFeedback(Context context) {
        String versionName = getVersionName(context);
        // Opens only apps that handle mailto; the chooser lists email clients.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", context.getString(R.string.developer_email), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.about_feedback_subject, versionName));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.about_feedback_hint));

        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.about_feedback_send)));
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, ex.getMessage());
        }
    }


}
