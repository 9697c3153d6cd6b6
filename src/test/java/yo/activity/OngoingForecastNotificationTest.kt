package yo.activity

import android.app.Notification
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.units.Localizer
import notification.NotificationOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.startOngoingNotification
import time.TimeUtils
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.location.weather.ForecastWeather

/**
 * With the forecast on, the ongoing notification's big view shows the home forecast from the stub
 * weather server: a row of days and the hours of today, each with its temperature; a tap on an hour
 * opens MainActivity at that hour of home. The notification's night theme gives it other colours.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class OngoingForecastNotificationTest {
    @Test
    fun theBigViewShowsTheForecastDaysAndHoursAndFollowsTheTheme() {
        val program = ProgramStart()
        val app = RuntimeEnvironment.getApplication()
        NotificationOptions.isForecastEnabled = true
        val notification = startOngoingNotification(checkNotNull(shadowOf(app).nextStartedService))
        fun bigView(): ViewGroup? = notification()?.bigContentView?.apply(app, FrameLayout(app)) as ViewGroup?
        fun cells(view: ViewGroup?, row: Int): List<View> =
            view?.findViewById<ViewGroup>(row)?.let { r -> (0 until r.childCount).map { r.getChildAt(it) } }.orEmpty()
        fun temperature(cell: View) = cell.findViewById<TextView>(R.id.t).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
        // the hours after the one marked now (further right as the day goes on)
        fun later(view: ViewGroup?): List<View> = cells(view, R.id.timeBar_row).let { row ->
            row.drop(row.indexOfFirst { it.findViewById<TextView>(R.id.time).text.toString() == "\u25cf" } + 1)
        }
        program.pump { later(bigView()).any { temperature(it) != null } && cells(bigView(), R.id.forecast_row1).size > 1 }

        var forecast: ForecastWeather? = null
        var timeZone = 0f
        program.onGlThread {
            val home = program.win.glModel.momentModel.location
            forecast = home.weather.forecast
            timeZone = home.info!!.timeZone
        }
        fun shown(t: Float) = Localizer.formatValue("temperature", t, false).let { if ('\u00b0' in it) it else "$it\u00b0" }
        val view = bigView()
        // the days after today: the temperature at their noon
        val today = TimeUtils.startOfDay(TimeUtils.localNow(timeZone))
        val days = cells(view, R.id.forecast_row1)
        assertTrue(days.size > 1)
        for (i in 1 until days.size) {
            val noon = TimeUtils.localToGmt(today + i * 86400000L + 43200000L, timeZone)
            assertEquals(shown(forecast!!.findTemperatureForGmt(noon)), temperature(days[i]))
        }
        // the hours after now: the temperature at the hour that their tap opens
        val hours = later(view).filter { temperature(it) != null }
        assertTrue(hours.isNotEmpty())
        for (cell in hours) {
            cell.performClick()
            val tap: Intent = checkNotNull(shadowOf(app).nextStartedActivity)
            assertEquals(MainActivity::class.java.name, tap.component?.className)
            assertEquals("#home", tap.getStringExtra("locationId"))
            val gmt = TimeUtils.localToGmt(TimeUtils.parseTime(tap.getStringExtra("time")), timeZone)
            assertEquals(shown(forecast!!.findTemperatureForGmt(gmt)), temperature(cell))
        }

        // the night theme, then the notification's own update request
        fun topColor(n: Notification?) = n?.contentView?.apply(app, FrameLayout(app))?.findViewById<TextView>(R.id.top)?.currentTextColor
        val before = topColor(notification())
        NotificationOptions.theme = "night"
        app.sendBroadcast(Intent("yo.notification.UPDATE").setPackage(app.packageName))
        program.pump { topColor(notification()) != before }
        assertNotEquals(before, topColor(notification()))
        assertEquals(0xFFFFFFFF.toInt(), topColor(notification()))
        assertNotNull(before)
        program.stubs.stop()
    }
}
