/*
 * ViewGroup that lays out only its first child and centres it; when that child is missing or gone,
 * it measures itself from the ad size obtained through its held object a. Every getter and setter
 * forwards to a, so an instance made with the protected no-argument constructor has a null a and
 * those calls fail.
 */
package com.google.android.gms.ads.d;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.internal.ads.aa;
import com.google.android.gms.internal.ads.pr;
import com.google.android.gms.internal.ads.yq;

@pr
public class b extends ViewGroup
{
  private aa a;

  protected b()
  {
    super(null);
  }

  protected b(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.a = new aa();
  }

  public final AdListener getAdListener()
  {
    return a.b();
  }

  public final AdSize getAdSize()
  {
    return a.c();
  }

  public final String getAdUnitId()
  {
    return a.e();
  }

  @Override
  protected final void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    View child = getChildAt(0);
    int width;
    int height;
    int childLeft;
    int childTop;
    if ((child != null) && (child.getVisibility() != View.GONE))
    {
      width = child.getMeasuredWidth();
      height = child.getMeasuredHeight();
      // Center the child inside this view
      childLeft = (right - left - width) / 2;
      childTop = (bottom - top - height) / 2;
      // Example: a 400-wide view and a 320-wide child give a left offset of 40; a child larger
      // than the view gets a negative offset and overhangs both sides equally.
      child.layout(childLeft, childTop, width + childLeft, height + childTop);
    }
  }

  @Override
  protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int width = 0;
    int height = 0;
    View child = getChildAt(0);
    if ((child != null) && (child.getVisibility() != View.GONE))
    {
      measureChild(child, widthMeasureSpec, heightMeasureSpec);
      width = child.getMeasuredWidth();
      height = child.getMeasuredHeight();
    }
    else
    {
      // getAdSize throws NullPointerException when a is null; the catch logs it and leaves both
      // sizes at 0.
      AdSize adSize = null;
      try
      {
        adSize = getAdSize();
      }
      catch (NullPointerException exception)
      {
        yq.c("Unable to retrieve ad size.", exception);
      }
      if (adSize != null)
      {
        Context context = getContext();
        width = adSize.b(context);
        height = adSize.a(context);
      }
    }
    // The suggested minimum sets a floor, and resolveSize then fits the result to the parent's
    // spec, capping it under AT_MOST and replacing it under EXACTLY.
    int measuredWidth = Math.max(width, getSuggestedMinimumWidth());
    int measuredHeight = Math.max(height, getSuggestedMinimumHeight());
    setMeasuredDimension(View.resolveSize(measuredWidth, widthMeasureSpec), View.resolveSize(measuredHeight, heightMeasureSpec));
  }

  public final void setAdListener(AdListener adListener)
  {
    a.a(adListener);
  }

  public final void setAdSize(AdSize adSize)
  {
    a.a(new AdSize[] { adSize });
  }

  public final void setAdUnitId(String adUnitId)
  {
    a.a(adUnitId);
  }
}
