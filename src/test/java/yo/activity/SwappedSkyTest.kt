/*
 * Picks three landscapes in a row, keeping each one's sky, then advances the main clock ten
 * minutes with a few frames after each minute. It passes when no log line reports a null stage,
 * the four skies are distinct and the last one plays with a PlaneBox layer.
 */
package yo.activity

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import organizer.LandscapeOrganizerViewModel
import sky.plane.PlaneBox
import testutil.ProgramStart
import testutil.openOrganizer
import testutil.tapOrganizerCard
import yo.host.HostApplication
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.time.Duration

/**
 * Landscapes picked in a row leave no sky of theirs ticking once swapped out: ten minutes later
 * no plane layer off the stage reports, and the Village picked again plays with a sky of its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SwappedSkyTest {
    @Test
    fun landscapesSwappedOutStopTheirSkies() {
        val program = ProgramStart()
        // The first landscape's sky plus one for each pick gives four, which the distinct count
        // below expects.
        val skies = mutableListOf(program.sky)
        for (id in listOf(NativeLandscapeIds.TOWN, NativeLandscapeIds.AIRPORT, NativeLandscapeIds.VILLAGE)) {
            tapOrganizerCard(program, openOrganizer(program), LandscapeOrganizerViewModel.CATEGORY_NATIVE, id)
            var shown = false
            program.pump {
                // The flag is written on the GL thread and read by pump, so the wait lasts until
                // the picked landscape is attached.
                program.onGlThread { shown = program.win.glView.screen.landscape.let { it.info?.id == id && it.isAttached() } }
                shown
            }
            program.onGlThread { skies.add(program.sky) }
        }
        repeat(10) {
            // Each pass moves the main looper's clock one minute, running what came due, then lets
            // three frames draw.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
            var frames = 0
            program.pump { ++frames > 3 }
        }
        // Lists every matching message, so a failure shows what was logged.
        assertEquals(emptyList<String>(), ShadowLog.getLogs().map { it.msg }.filter { "getStage() is null" in it })
        program.onGlThread {
            assertEquals(4, skies.distinct().size)
            assertTrue(program.sky.getLayers().any { it is PlaneBox } && program.win.glView.screen.landscape.isPlay())
        }
        program.stubs.stop()
    }
}
