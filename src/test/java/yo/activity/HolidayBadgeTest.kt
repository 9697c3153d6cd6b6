package yo.activity

import app.badges.HolidayBadge
import java.time.LocalDateTime
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.moveHomeClockTo
import yo.host.HostApplication

/**
 * The main screen's badge bar leaves the holiday badge out two weeks before Christmas Eve at
 * home, and shows it when the day comes on the running screen; the day is moved through the
 * server's GMT correction.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class HolidayBadgeTest {
    @Test
    fun theHolidayBadgeIsOffTwoWeeksBeforeChristmasEveAndComesWithTheDay() {
        val first = ProgramStart()
        fun moveTo(day: Int) = moveHomeClockTo { LocalDateTime.of(it.year, 12, day, 12, 0) }
        moveTo(10)
        first.controller.pause().stop().destroy()
        first.stubs.stop()
        val program = ProgramStart()
        val bar = program.win.glView.screen.badges
        program.onGlThread { assertFalse(bar.children.any { it is HolidayBadge }) }
        // On the running screen the badge comes with the day.
        moveTo(24)
        program.pump { bar.children.any { it is HolidayBadge } }
        program.onGlThread { assertTrue(bar.parent != null && bar.children.any { it is HolidayBadge }) }
        program.stubs.stop()
    }
}
