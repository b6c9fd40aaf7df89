// Plain stand-in for the ads service's banner view. There is no ad network here: every request
// gets no ad, and the listener hears the failure (error code 3, no fill) on the main thread, after
// the call. a(), b() and c() are resume, pause and destroy.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.ads.d.b;

public final class AdView extends b
{
  public static final int ERROR_CODE_NO_FILL = 3;
  private AdRequest request;

  public AdView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void loadAd(AdRequest request)
  {
    this.request = request;
    post(new Runnable()
    {
      @Override
      public void run()
      {
        AdListener listener = getAdListener();
        if (listener != null)
          listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
      }
    });
  }

  public AdRequest getRequest()
  {
    return request;
  }

  public void a()
  {
  }

  public void b()
  {
  }

  public void c()
  {
  }
}
