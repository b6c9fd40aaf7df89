// Plain stand-in for the ads service's logger.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class yq
{
  public static void c(String message, Throwable throwable)
  {
    Log.e("Ads", message, throwable);
  }
}
