/*
 * Hands each received broadcast to the app's workChecker as a new CheckAlarmTask, which then
 * notifies the weather updater.
 */
package yo.notification.rain;

import app.host.startup.AppContext;

import core.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CheckAlarmReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      Logger.log("RainCheckAlarmReceiver", "onReceiver");
      AppContext.getInstance().workChecker.post(new CheckAlarmTask());
   }
}
