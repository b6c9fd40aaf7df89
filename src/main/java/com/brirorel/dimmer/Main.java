/*
 * Activity that hosts the dimmer slider, makes sure the overlay permission exists, and starts
 * MainService, then talks to that service only through broadcasts. Slider and settings callbacks
 * arrive through the DimListener methods and become "android.dimly.UPDATE" or
 * "android.dimly.TURN_OFF" broadcasts, while a receiver for "android.dimly.FINISH" lets the
 * service close this screen. onCreate also counts launches in the default shared preferences to
 * decide when to show a rating dialog and whether to request an ad. The settings fragment is
 * pushed on the back stack over the slider fragment, and onBackPressed pops it before leaving.
 */
package com.brirorel.dimmer;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.c;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brirorel.dimmer.helper.AppUtils;
import com.brirorel.dimmer.helper.DimListener;

public class Main extends c implements DimListener
{
  /**
   * Stays null until loadAd first looks it up, so every lifecycle method checks it before
   * forwarding calls.
   */
  private AdView adView;
  /**
   * Settings screen, shown by showFragment on top of mainFragment; the same instance is reused
   * each time.
   */
  private Fragment contentFragment;
  private Fragment mainFragment;
  private SharedPreferences prefs;
  private Intent serviceIntent;
  private String tag = Main.class.getSimpleName();

  @TargetApi(23)
  private void requestOverlayPermission()
  {
    // Request code 99 ties the settings screen's result back to onActivityResult, which ignores
    // any other code.
    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 99);
  }

  /**
   * Below API 23 the overlay permission is granted at install, so the service starts at once; on
   * newer levels without it, the permission screen opens instead and onActivityResult starts the
   * service if the user grants it.
   */
  private void startServiceIfAllowed()
  {
    boolean allowed = true;
    if ((Build.VERSION.SDK_INT >= 23) && (!Settings.canDrawOverlays(this)))
    {
      allowed = false;
      Log.d(this.tag, "Need to request draw permission");
      requestOverlayPermission();
    }
    if (allowed)
      startService(this.serviceIntent);
  }

  @Override
  public void onBackPressed()
  {
    // Pops the settings fragment back to the slider before the default handling closes the
    // activity.
    if (getFragmentManager().getBackStackEntryCount() > 0)
    {
      Log.d(this.tag, "popBackStack");
      getFragmentManager().popBackStack();
      return;
    }
    Log.d(this.tag, "super.onBackPressed");
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
    Log.d(this.tag, "onCreate");
    setContentView(R.layout.activity_main);
    this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
    this.serviceIntent = new Intent(this, MainService.class);
    this.mainFragment = new MainSliderFragment();
    this.contentFragment = new SettingsFragment();
    // With false, setDefaultValues only fills keys that were never set, so user choices survive
    // later launches.
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    PreferenceManager.setDefaultValues(this, R.xml.defaults, false);
    // launch_count counts launches of this build, while launch_count_v058 is only read and added
    // to the total. Example: stored counts 6 and 0 give currentCount 7 and totalCount 7, which
    // shows the rating dialog.
    int launchCount = this.prefs.getInt("launch_count", 0);
    int oldLaunchCount = this.prefs.getInt("launch_count_v058", 0);
    int currentCount = launchCount + 1;
    this.prefs.edit().putInt("launch_count", currentCount).apply();
    Log.d(this.tag, "Current version launch count: " + currentCount);
    int totalCount = currentCount + oldLaunchCount;
    Log.d(this.tag, "Total launch count: " + totalCount);
    // The rating dialog appears only when the total is exactly 7, 30 or 60.
    boolean showRate = (totalCount == 7) || (totalCount == 30) || (totalCount == 60);
    // Ads need both more than eight total launches and pref_show_ads set to true, whose default
    // here is false.
    boolean showAds = (totalCount > 8) && (this.prefs.getBoolean("pref_show_ads", false));
    if (showRate)
      showRateDialog();
    if (showAds)
      loadAd();
    else if (this.adView != null)
    {
      Log.d(this.tag, "Removing adview");
      this.adView.setVisibility(View.GONE);
    }
    // Only on a fresh start: after recreation the fragment manager restores the slider fragment
    // itself, and adding it again would stack a second copy.
    if (savedInstanceState == null)
      getFragmentManager().beginTransaction().add(R.id.content, this.mainFragment).commit();
    // Paired with the unregisterReceiver call in onDestroy.
    registerFinishReceiver();
    startServiceIfAllowed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    return true;
  }

  @Override
  public void onDestroy()
  {
    Log.d(this.tag, "onDestroy");
    if (this.adView != null)
      this.adView.c();
    unregisterReceiver(this.finishReceiver);
    super.onDestroy();
  }

  @Override
  public void onPause()
  {
    Log.d(this.tag, "onPause");
    if (this.adView != null)
      this.adView.b();
    super.onPause();
  }

  @Override
  public void onProgressChanged(Integer progress, Boolean blueFilter)
  {
    // A null argument means that value is left unchanged: its extra is omitted and
    // MainService.updateWindow falls back to the value it last saved. Example: progress 300 with
    // blueFilter null sends only the progress extra and keeps the stored filter setting.
    Intent intent = new Intent("android.dimly.UPDATE");
    if (progress != null)
      intent.putExtra("progress", progress);
    if (blueFilter != null)
      intent.putExtra("pref_bluelight_filter", blueFilter);
    sendBroadcast(intent);
  }

  @Override
  public void onReset()
  {
    // MainService answers this action by broadcasting FINISH and stopping itself; finish here
    // closes the activity without waiting for that.
    sendBroadcast(new Intent("android.dimly.TURN_OFF"));
    finish();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    Log.d(this.tag, "onResume");
    if (this.adView != null)
      this.adView.a();
  }

  @Override
  public void onFinishRequested()
  {
    finish();
  }

  @Override
  public void onSettingsRequested()
  {
    showFragment();
  }

  @Override
  @TargetApi(23)
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only the request made by requestOverlayPermission is handled here.
    if (requestCode != 99)
      return;
    if (Settings.canDrawOverlays(this))
    {
      Log.d(this.tag, "Permission granted");
      startService(this.serviceIntent);
      return;
    }
    Log.d(this.tag, "Permission denied");
    // OK in this dialog reopens the permission screen, which returns here again, and Cancel closes
    // the activity, so the loop ends only when permission is granted or the user cancels.
    showPermissionDialog();
  }

  @Override
  public void setAdsEnabled(boolean enabled)
  {
    if (enabled)
    {
      loadAd();
      return;
    }
    removeAd();
  }

  @Override
  public void updateProgress(int progress)
  {
    // Same action as onProgressChanged, but the progress extra is always present and the
    // blue-filter extra never is, so the service keeps its saved filter setting.
    Intent intent = new Intent("android.dimly.UPDATE");
    intent.putExtra("progress", progress);
    sendBroadcast(intent);
  }

  private void showFragment()
  {
    // replace plus addToBackStack lets onBackPressed pop back to the slider fragment.
    getFragmentManager().beginTransaction().replace(R.id.content, this.contentFragment).addToBackStack(null).commit();
  }

  private BroadcastReceiver finishReceiver;

  private void registerFinishReceiver()
  {
    this.finishReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        if (intent.getAction().equals("android.dimly.FINISH"))
        {
          Log.d(Main.this.tag, "Finish intent received");
          Main.this.finish();
        }
      }
    };
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.dimly.FINISH");
    registerReceiver(this.finishReceiver, filter);
  }

  private void loadAd()
  {
    Log.d(this.tag, "Loading ad");
    // The view is looked up and given its listener once; later calls reuse it and only issue a new
    // request.
    if (this.adView == null)
    {
      this.adView = (AdView) findViewById(R.id.adView);
      this.adView.setAdListener(new AdListener()
      {
        @Override
        public void a()
        {
          Log.d(Main.this.tag, "Ad loaded");
          Main.this.adView.setVisibility(View.VISIBLE);
          super.a();
        }

        @Override
        public void onAdFailedToLoad(int errorCode)
        {
          Log.d(Main.this.tag, "Ad failed to load, removing view");
          // GONE removes the view from layout, so a failed request leaves no empty space.
          Main.this.adView.setVisibility(View.GONE);
          super.onAdFailedToLoad(errorCode);
        }
      });
    }
    // Made visible before the request; the listener hides it again if loading fails.
    this.adView.setVisibility(View.VISIBLE);
    this.adView.a();
    this.adView.loadAd(new AdRequest.Builder().b("B3EEABB8EE11C2BE770B684D95219ECB").b(getString(R.string.test_device_motog)).b(getString(R.string.test_device_nexus4)).build());
  }

  private void removeAd()
  {
    Log.d(this.tag, "removeAd");
    // Guard needed because removeAd can run before loadAd ever looked up the view.
    if (this.adView != null)
    {
      this.adView.setVisibility(View.GONE);
      this.adView.b();
    }
  }

  private void showPermissionDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Permission required");
    builder.setMessage("Dimmer cannot provide you with awesome dimming without the 'Draw over other apps' permission. Go to the permissions screen?");
    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // The permission screen's result comes back through onActivityResult with code 99 again.
        Main.this.requestOverlayPermission();
      }
    });
    builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        Main.this.finish();
      }
    });
    builder.create().show();
  }

  private void showRateDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.dialog_rate_title));
    builder.setMessage(getString(R.string.dialog_rate_content));
    builder.setPositiveButton(getString(R.string.dialog_rate_button_yes), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        AppUtils.openPlayStore(Main.this);
      }
    });
    // The neutral listener does nothing; the dialog closes on its own when the button is pressed.
    builder.setNeutralButton(getString(R.string.dialog_rate_button_no), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
      }
    });
    builder.create().show();
  }
}
