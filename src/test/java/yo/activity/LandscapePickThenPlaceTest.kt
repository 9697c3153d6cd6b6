package yo.activity

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import organizer.LandscapeOrganizerViewModel
import testutil.ProgramStart
import testutil.openOrganizer
import testutil.tapOrganizerCard
import yo.host.HostApplication
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * A landscape picked at home, then a place opened by the search: the wait page shows the place
 * while its own landscape loads, the scene plays on, and Back brings the home's pick back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapePickThenPlaceTest {
    @Test
    fun aPlaceOpenedAfterALandscapePickShowsItsOwnLandscapeAndPlaysOn() {
        val program = ProgramStart()
        val home = program.win.glModel.location.resolvedId
        fun shown(landscapeId: String, locationId: String?): Boolean {
            var shown = false
            program.onGlThread {
                val landscape = program.win.glView.screen.landscape
                shown = landscape.info?.id == landscapeId && landscape.isAttached() && program.win.glModel.location.resolvedId == locationId
            }
            return shown
        }
        tapOrganizerCard(program, openOrganizer(program), LandscapeOrganizerViewModel.CATEGORY_NATIVE, NativeLandscapeIds.STATION)
        program.pump { shown(NativeLandscapeIds.STATION, home) }

        program.openPlaceBySearch("Paris", "gn:2988507")
        program.pump { shown(NativeLandscapeIds.VILLAGE, "gn:2988507") }
        // the scene plays on: frames go on and the GL thread answers
        var frames = 0
        program.pump { ++frames > 30 }
        program.onGlThread { assertTrue(program.win.glView.screen.landscape.isPlay()) }
        assertTrue(shown(NativeLandscapeIds.VILLAGE, "gn:2988507"))

        program.activity.onBackPressed()
        program.pump { shown(NativeLandscapeIds.STATION, home) }
        assertTrue(shown(NativeLandscapeIds.STATION, home))
        program.stubs.stop()
    }
}
