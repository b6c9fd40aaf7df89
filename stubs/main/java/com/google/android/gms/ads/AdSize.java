// Plain stand-in for the ads service's ad size, in dp: a() gives the height and b() the width in
// pixels.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize
{
  private final int width;
  private final int height;

  public AdSize(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  public int a(Context context)
  {
    return Math.round(height * context.getResources().getDisplayMetrics().density);
  }

  public int b(Context context)
  {
    return Math.round(width * context.getResources().getDisplayMetrics().density);
  }
}
