package yo.activity

import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.LandscapeStubServer
import testutil.ProgramStart
import testutil.openOrganizer
import testutil.organizerRow
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.GeneralSettings

/**
 * The organizer's random landscape row shows its picture, and a tap on it opens the landscape of
 * the day on the main screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RandomLandscapeRowTest {
    @Test
    fun theRandomRowShowsAndOpensTheLandscapeOfTheDay() {
        val program = ProgramStart()
        val landscapes = LandscapeStubServer.start(0)
        GeneralSettings.setUserRootDomain(landscapes.rootDomain)
        // the landscape of the day is one of the landscape server's
        val random = LandscapeServer.resolvePhotoLandscapeId("2469")
        YoModel.landscapeManager.randomController.currentId = random
        openOrganizer(program)
        val row = organizerRow(program, "Random landscape")
        assertNotNull(row.findViewById<ImageView>(R.id.thumbnail).drawable)

        row.performClick()
        program.pump { program.win.glView.screen.landscape?.info?.id == random }
        assertEquals("#random", program.win.glModel.location.resolveCityInfo().landscapeId)
        assertEquals(random, program.win.glView.screen.landscape?.info?.id)
        landscapes.stop()
        program.stubs.stop()
    }
}
