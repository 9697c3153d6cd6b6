/*
 * Responds to each broadcast only by posting a new TemperatureLeapCheckTask to the app's
 * workChecker.
 */
package yo.notification.temperatureleap;

import app.host.startup.AppContext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CheckAlarmReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      AppContext.getInstance().workChecker.post(new TemperatureLeapCheckTask());
   }
}
