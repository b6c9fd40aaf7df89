package com.brirorel.dimmer.helper;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

/**
 * Counts accelerometer shakes and broadcasts a restore intent once enough come close together.
 */
public class ShakeDetector implements SensorEventListener {

    private static final String TAG = ShakeDetector.class.getSimpleName();
    private final Sensor accelerometer;
    private final SensorManager sensorManager;
    private final Intent restoreIntent;
    /**
     * Threshold in sensor units (m/s² for the accelerometer); at least two axes must each change
     * by more than this between readings.
     */
    private final float threshold = 4;
    private boolean firstReading = true;
    private float previousX, currentX;
    private float previousY, currentY;
    private float previousZ, currentZ;
    private Handler handler = new Handler();
    private int requiredShakes;
    private boolean shaking;
    private int progress;

    /**
     * Keeps track of the number of shakes since the last reset.
     */
    private int shakeCount = 0;

    /**
     * Resets the consecutive shake count to zero.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Resetting count");
            shakeCount = 0;
        }
    };

    private Context context;

    /**
     * Constructor.
     * @param context The context
     */
    public ShakeDetector(Context context, int sensitivity, int progress) {
        this.context = context;
        this.shaking = false;
        setRequiredShakes(sensitivity);
        this.progress = progress;
        this.restoreIntent = new Intent();
        restoreIntent.setAction("android.dimly.RESTORE");
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * First call seeds current with the reading itself, so the first delta is zero and no shake is
     * seen.
     */
    private void recordReading(float x, float y, float z) {
        if (this.firstReading) {
            this.currentX = x;
            this.currentY = y;
            this.currentZ = z;
            this.firstReading = false;
        } else {
            this.currentX = this.previousX;
            this.currentY = this.previousY;
            this.currentZ = this.previousZ;
        }

        // Store previous values.
        this.previousX = x;
        this.previousY = y;
        this.previousZ = z;
    }

    /**
     * Check if the phone is being shaked based on previous and current accelerometer readings.
     *
     * @return True if shaking
     */
    private boolean isShaking() {
        // Example: deltas of 5, 6 and 1 count as shaking, since X and Y both exceed 4.
        float deltaX = Math.abs(this.currentX - this.previousX);
        float deltaY = Math.abs(this.currentY - this.previousY);
        float deltaZ = Math.abs(this.currentZ - this.previousZ);
        return (deltaX > this.threshold && deltaY > this.threshold) ||
                (deltaX > this.threshold && deltaZ > this.threshold) ||
                (deltaY > this.threshold && deltaZ > this.threshold);
    }

    /**
     * Each shake restarts a 200 ms window; a pause longer than that resets the count to zero.
     */
    private void onShake() {
        this.shakeCount++;
        Log.d(TAG, "Shake #" + this.shakeCount);

        // Remove the existing callbacks, if any.
        this.handler.removeCallbacks(resetRunnable);

        // Add the reset callback.
        this.handler.postDelayed(resetRunnable, 200);

        // Checked with ==, so the broadcast fires once per burst, even if shaking continues past
        // the limit.
        if (this.shakeCount == this.requiredShakes) {
            Log.d(TAG, "Restoring brightness");
            this.restoreIntent.putExtra("progress", this.progress);
            this.context.sendBroadcast(restoreIntent);
        }
    }

    public void start() {
        // Devices without an accelerometer leave detection off without failing.
        if (sensorManager != null && accelerometer != null) {
            Log.d(TAG, "Registering accelerometer");
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Sensitivity 3 needs the fewest shakes, 1 the most; 0, 2 and any other value need 5.
     */
    public void setRequiredShakes(int sensitivity) {
        switch (sensitivity) {
            case 0:
                this.requiredShakes = 5;
                break;
            case 1:
                this.requiredShakes = 10;
                break;
            case 3:
                this.requiredShakes = 3;
                break;
            default:
                this.requiredShakes = 5;
                break;

        }
    }

    public void stop() {
        if (sensorManager != null) {
            Log.d(TAG, "Unregistering accelerometer");
            sensorManager.unregisterListener(this);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Called when there is a new sensor event.  Note that "on changed"
     * is somewhat of a misnomer, as this will also be called if we have a
     * new reading from a sensor with the exact same sensor values (but a
     * newer timestamp).
     * @param event The sensor event object.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        recordReading(event.values[0], event.values[1], event.values[2]);
        // A single jump only arms detection; a shake counts when a second over-threshold reading
        // follows it.
        if (!shaking && isShaking()) {
            shaking = true;
        } else if (shaking && isShaking()) {
            onShake();
        } else if (shaking && !isShaking()) {
            shaking = false;
        }
    }

    /**
     * Called when accuracy changes.
     * @param sensor The sensor of which accuracy has changed.
     * @param accuracy The new accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
