/*
 * On any broadcast it receives, cancels the notification posted with id 32 and no tag, through the
 * system NotificationManager.
 */
package yo.notification.rain;

import core.Logger;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CancelNotificationReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Logger.log("CancelNotificationReceiver", "onReceive");
    NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancels only a notification posted under id 32 without a tag.
    nm.cancel(32);
  }
}
