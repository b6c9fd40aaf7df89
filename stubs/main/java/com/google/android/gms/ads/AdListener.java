// Plain stand-in for the ads service's listener (obfuscated name a() for "ad loaded").
package com.google.android.gms.ads;

public abstract class AdListener
{
  public void a()
  {
  }

  public void onAdFailedToLoad(int errorCode)
  {
  }
}
