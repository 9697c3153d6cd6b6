package yo.activity

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.forecast2.NotificationRenderer
import java.time.Duration
import notification.NotificationOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.startOngoingNotification
import yo.app.R
import yo.host.HostApplication

/**
 * A tap on a later day of the ongoing notification's forecast row selects that day: its cell is
 * marked and the hours show that day (no "now" mark); five minutes later the notification is back
 * at today's live hours.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class NotificationDaySelectionTest {
    @Test
    fun aTappedDayIsShownAndFiveMinutesLaterTheNotificationIsLiveAgain() {
        val program = ProgramStart()
        val app = RuntimeEnvironment.getApplication()
        NotificationOptions.isForecastEnabled = true
        val notification = startOngoingNotification(checkNotNull(shadowOf(app).nextStartedService))
        fun bigView(): ViewGroup? = notification()?.bigContentView?.apply(app, FrameLayout(app)) as ViewGroup?
        fun cells(row: Int): List<View> =
            bigView()?.findViewById<ViewGroup>(row)?.let { r -> (0 until r.childCount).map { r.getChildAt(it) } }.orEmpty()
        fun label(cell: View?) = cell?.findViewById<TextView>(R.id.time)
        // the hours' row marks the hour of now (further right as the day goes on)
        fun nowMarked() = cells(R.id.timeBar_row).any { label(it)?.text?.toString() == "\u25cf" }
        val selected = NotificationRenderer.DEFAULT_ACCENT_COLOR or 0xff000000.toInt()
        program.pump { cells(R.id.forecast_row1).size > 1 }
        assertEquals(selected, label(cells(R.id.forecast_row1)[0])?.currentTextColor)
        assertTrue(nowMarked())

        cells(R.id.forecast_row1)[1].performClick()
        program.pump { label(cells(R.id.forecast_row1)[1])?.currentTextColor == selected }
        assertEquals(selected, label(cells(R.id.forecast_row1)[1])?.currentTextColor)
        assertNotEquals(selected, label(cells(R.id.forecast_row1)[0])?.currentTextColor)
        assertFalse(nowMarked())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        program.pump { label(cells(R.id.forecast_row1)[0])?.currentTextColor == selected }
        assertEquals(selected, label(cells(R.id.forecast_row1)[0])?.currentTextColor)
        assertTrue(nowMarked())
        program.stubs.stop()
    }
}
