package yo.activity

import app.badges.FootballBadge
import app.badges.FootballGame
import java.time.LocalDateTime
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MutablePoint
import testutil.Motion
import testutil.ProgramStart
import testutil.moveHomeClockTo
import yo.host.HostApplication

/**
 * While the football championship runs, the main screen's badge bar shows the ball, and a tap on
 * it starts the kick game; once it is over, the running screen lets the ball go. The day is moved
 * through the server's GMT correction.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class FootballTest {
    @Test
    fun theBallShowsWhileTheChampionshipRunsAndItsTapStartsTheGame() {
        val first = ProgramStart()
        fun moveTo(month: Int, day: Int) = moveHomeClockTo { LocalDateTime.of(2022, month, day, 12, 0) }
        moveTo(11, 25)
        first.controller.pause().stop().destroy()
        first.stubs.stop()

        val program = ProgramStart()
        val bar = program.win.glView.screen.badges
        program.onGlThread {
            val badge = bar.children.filterIsInstance<FootballBadge>().single()
            val p = badge.getChildByName("ball").localToGlobal(MutablePoint(0f, 0f))
            val stage = checkNotNull(program.win.glView.renderer.stage)
            stage.onTouch(Motion(0, p.x, p.y), 0L)
            stage.onTouch(Motion(1, p.x, p.y), 0L)
        }
        program.onGlThread { assertTrue(program.win.gameController.getActivity() is FootballGame) }
        // Once the championship is over, the running screen's bar lets the ball go.
        moveTo(12, 25)
        program.pump { bar.children.none { it is FootballBadge } }
        program.onGlThread { assertTrue(bar.children.none { it is FootballBadge }) }
        program.stubs.stop()
    }
}
