/*
 * Starts as a TV from the leanback launcher intent, picks the Town by remote and waits until it is
 * attached. It then plays 600 steps of scene time, looking on the GL thread for a car in the
 * street life every fifth step. At the end it requires that a car was seen and that the landscape
 * still plays.
 */
package yo.activity

import android.content.Intent
import elrolin.TownLandscape
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.streetActorKinds
import yo.host.HostApplication
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * On a TV, the Town picked by the remote shows with its street life, which plays ten minutes of
 * scene time with no exception.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "television")
class TvTownTest {
    @Test
    fun theTownOnTheTvPlaysTenMinutes() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().packageName)
        val program = ProgramStart(launch)
        program.pickLandscapeByRemote(NativeLandscapeIds.TOWN)
        program.pump { program.win.glView.screen.landscape.let { it is TownLandscape && it.isAttached() } }
        var cars = false
        // Sampling only when s is a multiple of 5 (0, 5, 10, …) cuts the GL-thread calls to a
        // fifth. Because cars is ORed, one sighting is enough.
        program.playScene(10 * 60) { s ->
            if (s % 5 == 0) program.onGlThread {
                cars = cars || "car" in streetActorKinds((program.win.glView.screen.landscape as TownLandscape).getStreetLife())
            }
        }
        // Read on the GL thread, like the checks during play.
        program.onGlThread { assertTrue(cars && program.win.glView.screen.landscape.isPlay()) }
        program.stubs.stop()
    }
}
