/*
 * When run, tells the app's weather updater that the automatic check alarm fired. Only code in
 * this package can construct it.
 */
package yo.notification.rain;

import app.host.startup.AppContext;

import app.bridge.Callback2;

public final class CheckAlarmTask implements Callback2 {
   CheckAlarmTask() {
   }

   @Override
   public void run() {
      AppContext.getInstance().getWeatherUpdater().onAutomaticCheckAlarm();
   }
}
