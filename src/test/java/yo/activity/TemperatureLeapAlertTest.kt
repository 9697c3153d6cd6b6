/*
 * Runs the temperature leap alert with alarms fired by hand. Fixing home schedules the check
 * alarm. The GMT correction then puts home at 13:30. The last check is backdated and the threshold
 * set to zero. Firing the check posts notification 33, whose text and content intent are checked.
 * The cancel alarm, looked up only after the check has run, then removes it.
 */
package yo.activity

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import core.RemoteConfigSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import system.SystemFlags
import testutil.ProgramStart
import time.TimeUtils
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.notification.temperatureleap.CancelNotificationReceiver
import yo.notification.temperatureleap.CheckAlarmReceiver

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class TemperatureLeapAlertTest {
    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    private val hour = 3600000L

    @Test
    fun theAfternoonCheckPostsTomorrowsTemperatureAgainstTodaysAndTheAlertIsCancelledAtNight() {
        // with workers off, the host starts the leap controller
        SystemFlags.useWorkers = false
        // Set before ProgramStart, so the host sees it as it starts.
        val program = ProgramStart()
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Finds the one scheduled alarm whose pending intent targets the given receiver; single()
        // throws on none or several.
        fun alarmOf(receiver: Class<*>) = alarms.scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.component?.className == receiver.name
        }
        // the user keeps the found home as the home location: the leap check is then scheduled
        val locations = YoModel.locationManager
        locations.fixedHomeId = locations.resolveHomeId()
        // The fixed home takes effect only once applied; the pump below waits for the alarm it
        // leads to.
        locations.apply()
        program.pump { alarms.scheduledAlarms.isNotEmpty() }
        val check = alarmOf(CheckAlarmReceiver::class.java)

        // 13:30 at home, within the check's hours, through the server's GMT correction; the last
        // check was yesterday; the config counts any change as a leap
        val info = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())
        val local = TimeUtils.gmtToLocal(System.currentTimeMillis(), info.timeZone)
        // Moves to the next 13:30 at or after local time. For example, at 15:00 local, 13:30 of
        // that day is earlier, so a day is added. That gives a gap of 22.5 hours, a correction of
        // 1350 minutes.
        var checkTime = TimeUtils.timeAtHour(local, 13.5f)
        if (checkTime < local) checkTime += 24 * hour
        // Milliseconds to whole minutes, the unit the correction takes.
        TimeUtils.setGmtCorrection(((checkTime - local) / 60000L).toInt())
        GeneralOptions.lastTemperatureLeapCheckGmt = System.currentTimeMillis() - 24 * hour
        (YoModel.remoteConfig.service as RemoteConfigSource.Default).put("temperature_leap_threshold", "0")

        alarms.fireAlarm(check)
        // The alert is posted asynchronously, so the test waits for id 33 before reading it.
        program.pump { manager.getNotification(33) != null }
        val alert = manager.getNotification(33)
        val text = alert.extras.getString(Notification.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith(info.formatTitle() + ", "))
        // Tapping the alert opens MainActivity tagged with the leap category.
        val open = shadowOf(alert.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertTrue(open.hasCategory("temperature_leap_notification"))

        // The cancel alarm is found only now, after the check has run.
        alarms.fireAlarm(alarmOf(CancelNotificationReceiver::class.java))
        program.pump { manager.getNotification(33) == null }
        assertNull(manager.getNotification(33))
        program.stubs.stop()
    }
}
