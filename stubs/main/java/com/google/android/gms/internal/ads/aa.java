// Plain stand-in for the ads service's view client that com.google.android.gms.ads.d.b calls: it
// keeps the listener, sizes and ad unit id.
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public final class aa
{
  private AdListener listener;
  private AdSize[] sizes;
  private String adUnitId;

  public void a(AdListener listener)
  {
    this.listener = listener;
  }

  public void a(AdSize[] sizes)
  {
    this.sizes = sizes;
  }

  public void a(String adUnitId)
  {
    this.adUnitId = adUnitId;
  }

  public AdListener b()
  {
    return listener;
  }

  public AdSize c()
  {
    return sizes == null ? null : sizes[0];
  }

  public String e()
  {
    return adUnitId;
  }
}
