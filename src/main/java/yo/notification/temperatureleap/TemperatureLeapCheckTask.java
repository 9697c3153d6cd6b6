/*
 * When run, forwards the alarm to the app's temperature checker through onAlarm. Only code in this
 * package can construct it.
 */
package yo.notification.temperatureleap;

import app.host.startup.AppContext;

import app.bridge.Callback2;

public final class TemperatureLeapCheckTask implements Callback2 {
   TemperatureLeapCheckTask() {
   }

   @Override
   public void run() {
      AppContext.getInstance().getTemperatureChecker().onAlarm();
   }
}
