/*
 * Foreground service that dims the screen with a full-screen translucent overlay whose background
 * stacks a black dim layer and a blue-light tint layer, and by setting the window's
 * screenBrightness. onCreate builds the window and registers one receiver; broadcast actions are
 * mapped to internal command names, then handled, most ending in updateWindow. updateWindow merges
 * intent extras with values saved in the service's own preferences file, saves them, and turns
 * progress into a colour and brightness through AppUtils.toDimLevel. After screen-on a shake
 * detector runs for a bounded time, and onDestroy picks the final notification from
 * shutdownScheduled and the sticky setting.
 */
package com.brirorel.dimmer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.brirorel.dimmer.model.DimLevel;
import com.brirorel.dimmer.notification.NotificationHelper;
import com.brirorel.dimmer.helper.AppUtils;
import com.brirorel.dimmer.helper.ShakeDetector;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainService extends Service
{
  private static final String TAG = "MainService";
  /**
   * Created lazily by startShakeManager and reused afterwards; null until the screen first turns
   * on with restore enabled.
   */
  public ShakeDetector shakeManager;
  private int blueFilterColor;
  private GradientDrawable blueFilterLayer;
  private GradientDrawable blackLayer;
  private LayerDrawable backgroundLayers;
  private Handler handler;
  private NotificationManager notificationManager;
  private Notification notification;
  private View overlayView;
  /**
   * Set only by SCHEDULED_TURN_OFF so that onDestroy shows the timer notification instead of the
   * normal one.
   */
  private boolean shutdownScheduled = false;
  private SharedPreferences prefs;
  private Runnable restoreRunnable;
  /**
   * Starts at 0; onCreate ORs in its flags before building layoutParams.
   */
  private int windowFlags;
  /**
   * Shared by onCreate, onConfigurationChanged and updateWindow; each change is pushed to the
   * window with updateViewLayout.
   */
  private WindowManager.LayoutParams layoutParams;
  private WindowManager windowManager;
  private BroadcastReceiver commandReceiver;

  private void registerCommandReceiver()
  {
    this.commandReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        String action = intent.getAction();
        Log.d(TAG, "Received intent action: " + action);
        // Actions not listed below leave command empty, which matches no case in the second
        // switch, so the broadcast is ignored.
        String command = "";
        switch (action)
        {
          case "android.dimly.TURN_OFF":
            command = "ACTION_TURN_OFF";
            break;
          case "android.dimly.DOWN":
            command = "ACTION_DOWN";
            break;
          case "android.dimly.CONFIGURE":
            command = "ACTION_CONFIGURE";
            break;
          case "android.dimly.UP":
            command = "ACTION_UP";
            break;
          case "android.dimly.SCHEDULED_TURN_OFF":
            command = "SCHEDULED_TURN_OFF";
            break;
          case Intent.ACTION_SCREEN_OFF:
            command = "SCREEN_OFF";
            break;
          case "android.dimly.RESTORE":
            command = "ACTION_RESTORE";
            break;
          case "android.dimly.UPDATE":
            command = "ACTION_UPDATE";
            break;
          case Intent.ACTION_SCREEN_ON:
            command = "SCREEN_ON";
            break;
          default:
            break;
        }

        switch ( command )
        {
          case "ACTION_TURN_OFF":
          {
            // FINISH closes Main through its receiver; stopSelf then leads to onDestroy with
            // shutdownScheduled false.
            sendBroadcast(new Intent("android.dimly.FINISH"));
            stopSelf();
            break;
          }
          case "ACTION_RESTORE":
          case "ACTION_UP":
          case "ACTION_DOWN":
          {
            // These three actions share one path: the window is updated from the extras, then
            // OVERRIDE is sent, with progress copied over only when the incoming intent had it, so
            // the 275 default is never the value used.
            updateWindow(intent);
            Intent overrideIntent = new Intent("android.dimly.OVERRIDE");
            if (intent.hasExtra("progress"))
              overrideIntent.putExtra("progress", intent.getIntExtra("progress", 275));
            sendBroadcast(overrideIntent);
            break;
          }
          case "ACTION_CONFIGURE":
          {
            // Each CONFIGURE broadcast stores at most one setting, checked in this order, so an
            // intent carrying several extras updates only the first one found. Values go to the
            // service's own preferences file, read later by startShakeManager, onDestroy and the
            // SCREEN_ON case.
            if (intent.hasExtra("com.android.dimly.shakeToRestore"))
            {
              int sensitivity = intent.getIntExtra("com.android.dimly.shakeToRestore", 2);
              Log.d(TAG, "Sensitivity: " + sensitivity);
              MainService.this.prefs.edit().putInt("brightness_restore", sensitivity).apply();
            }
            else if (intent.hasExtra("com.android.dimly.stickyNotification"))
            {
              boolean sticky = intent.getBooleanExtra("com.android.dimly.stickyNotification", true);
              Log.d(TAG, "Sticky notification " + sticky);
              MainService.this.prefs.edit().putBoolean("sticky_notification", sticky).apply();
            }
            else if (intent.hasExtra("com.android.dimly.maxBrightness"))
            {
              int maxBrightness = intent.getIntExtra("com.android.dimly.maxBrightness", 510);
              Log.d(TAG, "Max brightness value: " + maxBrightness);
              MainService.this.prefs.edit().putInt("max_brightness", maxBrightness).apply();
            }
            break;
          }
          case "SCHEDULED_TURN_OFF":
          {
            sendBroadcast(new Intent("android.dimly.FINISH"));
            // Must be true before onDestroy runs, since it selects the timer notification there.
            shutdownScheduled = true;
            stopSelf();
            break;
          }
          case "SCREEN_OFF":
          {
            Log.d(TAG, "Screen is OFF!");
            // Also cancels the pending restoreRunnable, so no timeout fires while the screen is
            // off.
            stopShakeManager();
            break;
          }
          case "SCREEN_ON":
          {
            Log.d(TAG, "Screen is ON!");
            // A stored sensitivity of 0 or below turns shake-to-restore off; the default 2 keeps
            // it on.
            if (prefs.getInt("brightness_restore", 2) > 0)
            {
              Log.d(TAG, "ENABLE SHAKE TO RESTORE");
              startShakeManager();
            }
            break;
          }
          case "ACTION_UPDATE":
          {
            // Unlike UP, DOWN and RESTORE, no OVERRIDE broadcast follows an UPDATE.
            MainService.this.updateWindow(intent);
            break;
          }
        }
      }
    };
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.dimly.UPDATE");
    filter.addAction("android.dimly.RESTORE");
    filter.addAction("android.dimly.UP");
    filter.addAction("android.dimly.DOWN");
    filter.addAction("android.dimly.CONFIGURE");
    filter.addAction("android.dimly.TURN_OFF");
    filter.addAction("android.dimly.SCHEDULED_TURN_OFF");
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    // Registered for the service's lifetime and unregistered on both paths of onDestroy.
    registerReceiver(this.commandReceiver, filter);
  }

  private Point getRealScreenSize()
  {
    Point size = new Point();
    Display display = this.windowManager.getDefaultDisplay();
    // getSize gives the usable area without system decorations; on API 17 and above getRealSize
    // overwrites it with the full physical size.
    display.getSize(size);
    if (Build.VERSION.SDK_INT >= 17)
    {
      display.getRealSize(size);
      Log.d(TAG, "Real size x: " + size.x);
      Log.d(TAG, "Real size y: " + size.y);
    }
    else
      try
      {
        // Below API 17 getRawWidth and getRawHeight are reached by reflection; if any of these
        // calls fails, the size from getSize is kept.
        Method rawHeightMethod = Display.class.getMethod("getRawHeight");
        Method rawWidthMethod = Display.class.getMethod("getRawWidth");
        int width = (Integer) rawWidthMethod.invoke(display);
        int height = (Integer) rawHeightMethod.invoke(display);
        Log.d(TAG, "Raw width: " + width);
        Log.d(TAG, "Raw height: " + height);
        size.set(width, height);
      }
      catch (NoSuchMethodException exception)
      {
        exception.printStackTrace();
      }
      catch (IllegalAccessException exception)
      {
        exception.printStackTrace();
      }
      catch (InvocationTargetException exception)
      {
        exception.printStackTrace();
      }
    // Make the overlay larger than the display in both directions
    size.x += 256;
    // Example: a real size of 1080 by 1920 returns 1344 by 2176; FLAG_LAYOUT_NO_LIMITS set in
    // onCreate lets the window extend past the screen edges.
    size.y += 256;
    return size;
  }

  private void savePreferences(int progress, boolean blueFilter)
  {
    Log.d(TAG, "Saving progress: " + progress);
    SharedPreferences.Editor editor = this.prefs.edit();
    // apply writes to disk asynchronously, but the in-memory values are visible at once, so the
    // next getInt in updateWindow already reads them.
    editor.putInt("progress", progress);
    editor.putBoolean("pref_bluelight_filter", blueFilter);
    editor.apply();
  }

  private void startShakeManager()
  {
    // Same key and default as the SCREEN_ON check; a detector that already exists is only
    // reconfigured with the current values.
    int sensitivity = this.prefs.getInt("brightness_restore", 2);
    int maxBrightness = this.prefs.getInt("max_brightness", 325);
    Log.d(TAG, "ShakeEventManager " + sensitivity + " " + maxBrightness);
    if (this.shakeManager == null)
    {
      this.shakeManager = new ShakeDetector(this, sensitivity, maxBrightness);
    }
    else
    {
      this.shakeManager.setRequiredShakes(sensitivity);
      this.shakeManager.setProgress(maxBrightness);
    }
    // Removing the pending runnable first means repeated screen-on events restart the timeout
    // instead of stacking several stops.
    this.handler.removeCallbacks(this.restoreRunnable);
    this.shakeManager.start();
    // Shake detection stays active for 10 seconds
    this.handler.postDelayed(this.restoreRunnable, 10000L);
    Log.d(TAG, String.format("Override active for %d seconds...", 10));
  }

  private void stopShakeManager()
  {
    this.handler.removeCallbacks(this.restoreRunnable);
    if (this.shakeManager != null)
      this.shakeManager.stop();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // The service is only started, never bound.
    return null;
  }

  @Override
  public void onConfigurationChanged(Configuration configuration)
  {
    super.onConfigurationChanged(configuration);
    Log.d(TAG, "Screen orientation change detected");
    // Rotation swaps width and height, so the enlarged size is recalculated and reapplied to the
    // attached view.
    Point size = getRealScreenSize();
    this.layoutParams.width = size.x;
    this.layoutParams.height = size.y;
    this.windowManager.updateViewLayout(this.overlayView, this.layoutParams);
  }

  @Override
  public void onCreate()
  {
    Log.d(TAG, "onCreate");
    // The service keeps its settings in its own file, separate from the default preferences Main
    // uses.
    this.prefs = getSharedPreferences("dimlyservice_prefs", MODE_PRIVATE);
    this.notification = NotificationHelper.buildRunningNotification(this);
    this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    this.overlayView = new View(this);
    this.backgroundLayers = (LayerDrawable) getResources().getDrawable(R.drawable.layered_background);
    this.blackLayer = (GradientDrawable) this.backgroundLayers.findDrawableByLayerId(R.id.item_black_color);
    this.blueFilterLayer = (GradientDrawable) this.backgroundLayers.findDrawableByLayerId(R.id.item_bluefilter);
    this.blueFilterColor = getResources().getColor(R.color.bluelight_filter);
    this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    // Not focusable, so keys keep going to the app underneath; no-limits lets the enlarged window
    // reach past the screen.
    this.windowFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    this.windowFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, this.windowFlags, PixelFormat.TRANSLUCENT);
    Point size = getRealScreenSize();
    this.layoutParams.width = size.x;
    this.layoutParams.height = size.y;
    // Attached here, before onStartCommand's updateWindow calls updateViewLayout, which needs an
    // attached view.
    this.windowManager.addView(this.overlayView, this.layoutParams);
    // handler and restoreRunnable are created before the receiver is registered, since its
    // SCREEN_ON and SCREEN_OFF cases use both.
    this.handler = new Handler();
    this.restoreRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        Log.d(TAG, "Unregister shakeEventManager");
        MainService.this.shakeManager.stop();
      }
    };
    registerCommandReceiver();
  }

  @Override
  public void onDestroy()
  {
    Log.d(TAG, "onDestroy");
    // A timer stop posts its own notification under id 88 and skips the sticky-setting check; the
    // rest of the cleanup matches the normal path.
    if (this.shutdownScheduled)
    {
      this.notificationManager.notify(88, NotificationHelper.buildStoppedByTimerNotification(this));
      this.windowManager.removeView(this.overlayView);
      if (this.shakeManager != null)
        this.shakeManager.stop();
      unregisterReceiver(this.commandReceiver);
      return;
    }
    // Id 88 is the one given to startForeground, so this replaces or removes the running
    // notification; sticky defaults to true.
    if (this.prefs.getBoolean("sticky_notification", true))
    {
        this.notificationManager.notify(88, NotificationHelper.buildStoppedNotification(this));
    }
    else
    {
        this.notificationManager.cancel(88);
    }

    this.windowManager.removeView(this.overlayView);
    if (this.shakeManager != null)
      this.shakeManager.stop();
    unregisterReceiver(this.commandReceiver);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    Log.d(TAG, String.format("onStartCommand, flags: %d, startId: %d", flags, startId));
    // Under START_STICKY the system can restart the service with a null intent; updateWindow then
    // reapplies the saved progress and filter.
    updateWindow(intent);
    startForeground(88, this.notification);
    return START_STICKY;
  }

  @Override
  public void onTrimMemory(int level)
  {
    Log.d(TAG, "onTrimMemory: " + level);
    super.onTrimMemory(level);
  }

  private void updateWindow(Intent intent)
  {
    Log.d(TAG, "updateWindow");
    // Saved values are the base and each extra present overrides only its own value, so an intent
    // with just progress keeps the saved filter setting.
    int progress = this.prefs.getInt("progress", 275);
    boolean blueFilter = this.prefs.getBoolean("pref_bluelight_filter", false);
    if (intent != null)
    {
      if (intent.hasExtra("progress"))
        progress = intent.getIntExtra("progress", 275);
      if (intent.hasExtra("pref_bluelight_filter"))
        blueFilter = intent.getBooleanExtra("pref_bluelight_filter", false);
    }
    // Saved before drawing, so a later restart or extra-less intent reuses exactly these values.
    savePreferences(progress, blueFilter);
    DimLevel dimLevel = AppUtils.toDimLevel(progress);
    float brightness = dimLevel.getBrightness();
    int color = dimLevel.getColor();
    // Colour 0 is fully transparent, which hides the tint layer without removing it.
    if (blueFilter)
      this.blueFilterLayer.setColor(this.blueFilterColor);
    else
      this.blueFilterLayer.setColor(0);
    this.blackLayer.setColor(color);
    if (Build.VERSION.SDK_INT < 16)
      this.overlayView.setBackgroundDrawable(this.backgroundLayers);
    else
      this.overlayView.setBackground(this.backgroundLayers);
    // Values below 0.04 leave screenBrightness at whatever it last was, initially the system
    // default, so only the black layer changes. Example: a level giving 0.02 darkens the overlay
    // but keeps the previous backlight setting.
    if (brightness >= 0.04F)
    {
      Log.d(TAG, "Apply BACKLIGHT value: " + brightness);
      this.layoutParams.screenBrightness = brightness;
    }
    this.windowManager.updateViewLayout(this.overlayView, this.layoutParams);
  }
}
