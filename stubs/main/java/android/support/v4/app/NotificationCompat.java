// Stand-in for the Android support library's NotificationCompat, which Maven Central does not
// serve: the framework's Notification.Builder does the work.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat
{
  public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;

  public static class Builder extends Notification.Builder
  {
    public Builder(Context context)
    {
      super(context);
    }
  }
}
