package yo.activity

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import app.host.startup.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.ProgramStart
import time.TimeUtils
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.notification.rain.CancelNotificationReceiver
import yo.notification.rain.WeatherUpdateWorker

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class RainReminderTest {
    private val hour = 3600000L

    @Test
    fun theMorningCheckPostsTheDaysRainAndTheReminderIsCancelledAtNoon() {
        val program = ProgramStart()
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val info = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())
        val zone = info.timeZone
        // The first rainy interval of the home forecast that a morning check of its day sees
        // (from 6:00 to before the interval that holds 23:59, home time); its day's 6:30 is made
        // the app's time through the server's GMT correction.
        var rainyStart: Long? = null
        program.onGlThread {
            rainyStart = program.win.glModel.location.weather.forecast.forecastIntervals.firstOrNull {
                val hourOfDay = TimeUtils.getHours(TimeUtils.gmtToLocal(it.start, zone))
                val sky = it.weather.sky
                it.start > System.currentTimeMillis() && hourOfDay in 6..20 && sky.precipitation.isRain() && sky.precipitation.probability >= 0.2f
            }?.start
        }
        val day = rainyStart ?: (System.currentTimeMillis() + 24 * hour)
        fun setHomeTime(hourOfDay: Float) {
            val time = TimeUtils.localToGmt(TimeUtils.timeAtHour(TimeUtils.gmtToLocal(day, zone), hourOfDay), zone)
            TimeUtils.setGmtCorrection(((time - System.currentTimeMillis()) / 60000L).toInt())
        }
        setHomeTime(6.5f)
        // the last check was yesterday
        GeneralOptions.lastRainCheckGmt = System.currentTimeMillis() - 24 * hour

        // as at the program's start, the rain check is queued as work
        WeatherUpdateWorker.schedule(app)
        program.pump { GeneralOptions.lastRainCheckGmt > System.currentTimeMillis() - hour }
        assertTrue(GeneralOptions.lastRainCheckGmt > System.currentTimeMillis() - hour)
        // the rules: a check once a day, from 6:00 to noon at home
        val rain = AppContext.getInstance().weatherUpdater
        assertFalse(rain.isCheckDueToday)
        val silence = listOf(5.5f, 6.5f, 11.5f, 12.5f).map { setHomeTime(it); rain.isSilenceHours }
        assertEquals(listOf(true, false, false, true), silence)
        setHomeTime(6.5f)
        // (five days of forecast without a rainy interval in those hours: only the check is seen)
        if (rainyStart == null) return
        val reminder = manager.getNotification(32)
        val text = reminder.extras.getString(Notification.EXTRA_TEXT)!!
        assertTrue(text, text.endsWith(info.formatTitle()))
        val open = shadowOf(reminder.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertTrue(open.hasCategory("rain_notification"))

        // at noon, home time, the reminder is taken away
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val cancel = alarms.scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.component?.className == CancelNotificationReceiver::class.java.name
        }
        alarms.fireAlarm(cancel)
        program.pump { manager.getNotification(32) == null }
        assertNull(manager.getNotification(32))
        program.stubs.stop()
    }
}
