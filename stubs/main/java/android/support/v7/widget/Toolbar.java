// Stand-in for the Android support library's Toolbar, which Maven Central does not serve: the
// framework's Toolbar does the work, OnMenuItemClickListener included.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar
{
  public Toolbar(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
}
