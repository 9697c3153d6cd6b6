package yo.activity

import app.station.StationLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import organizer.LandscapeOrganizerViewModel
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.SpriteTree
import testutil.ProgramStart
import testutil.descendants
import testutil.moveHomeClockTo
import testutil.openOrganizer
import testutil.parts
import testutil.tapOrganizerCard
import yo.host.HostApplication
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.train.Train
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The Station's season tree is swapped while a train stands on its rails: the Station picked in
 * the organizer in winter, a train comes in with its engineer (who disposes himself as he leaves
 * the stage, as a carriage's passengers do), and the clock moves on half a year, so the season
 * book loads the summer and takes the winter tree with the train off the stage. The scene goes on,
 * each engineer and passenger is disposed once and every other part of the trains has left the
 * stage.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StationSeasonSwapTest {
    @Test
    fun aSeasonSwapWithATrainOnTheRailsLetsTheSceneGoOn() {
        val program = ProgramStart()
        moveHomeClockTo { it.withHour(10) }
        tapOrganizerCard(program, openOrganizer(program), LandscapeOrganizerViewModel.CATEGORY_NATIVE, NativeLandscapeIds.STATION)
        program.pump { program.win.glView.screen.landscape.let { it is StationLandscape && it.isAttached() } }
        fun book() = parts(program.win.glView.screen.landscape.requiredView.landscapeDisplay).filterIsInstance<SpriteTreeSeasonBook>().single()

        // a train comes every one to three minutes; its engineer and passengers are counted as they are disposed
        var trains: List<DisplayObject> = emptyList()
        var winter: SpriteTree? = null
        val disposals = HashMap<Man, Int>()
        for (s in 1..240) {
            program.playScene(1) {}
            program.onGlThread {
                trains = descendants(book().dob!!).filter { it is Train && it.stage != null }.flatMap { descendants(it) }
                winter = book().spriteTree
                for (man in trains.filterIsInstance<Man>()) {
                    disposals[man] = 0
                    man.onDisposed.add { disposals[man] = disposals[man]!! + 1 }
                }
            }
            if (disposals.isNotEmpty()) break
        }
        assertTrue("no engineer on the rails", disposals.isNotEmpty())

        moveHomeClockTo { it.plusMonths(6) }
        program.pump { var swapped = false; program.onGlThread { swapped = book().spriteTree !== winter }; swapped }
        var frames = 0
        program.pump { ++frames > 10 }
        program.onGlThread {
            assertTrue(book().spriteTree !== winter)
            assertTrue(program.win.glView.screen.landscape.isPlay())
            assertEquals(disposals.keys.associateWith { 1 }, disposals)
            for (dob in trains) assertNull(dob.toString(), dob.stage)
        }
        program.stubs.stop()
    }
}
