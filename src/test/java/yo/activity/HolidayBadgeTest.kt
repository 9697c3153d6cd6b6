package yo.activity

import app.badges.HolidayBadge
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import time.TimeUtils
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * The main screen's badge bar shows the holiday badge in the days up to Christmas Eve at home,
 * and not two weeks before; the day is moved through the server's GMT correction.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class HolidayBadgeTest {
    @Test
    fun theHolidayBadgeShowsOnChristmasEveAndNotTwoWeeksBefore() {
        var program = ProgramStart()
        for ((day, shown) in listOf(10 to false, 24 to true)) {
            val info = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())
            val local = TimeUtils.localNow(info.timeZone)
            val year = LocalDateTime.ofEpochSecond(local / 1000, 0, ZoneOffset.UTC).year
            val target = LocalDateTime.of(year, 12, day, 12, 0).toEpochSecond(ZoneOffset.UTC) * 1000
            TimeUtils.setGmtCorrection(TimeUtils.getGmtCorrection() + ((target - local) / 60000L).toInt())
            program.controller.pause().stop().destroy()
            program.stubs.stop()

            program = ProgramStart()
            val started = program
            program.onGlThread {
                val bar = started.win.glView.screen.badges
                assertTrue(bar.parent != null)
                assertTrue("day $day", bar.children.any { it is HolidayBadge } == shown)
            }
        }
        program.stubs.stop()
    }
}
