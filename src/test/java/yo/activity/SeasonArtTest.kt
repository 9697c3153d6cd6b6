package yo.activity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.TextureBitmap
import testutil.ProgramStart
import time.TimeUtils
import yo.host.HostApplication
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook

/**
 * The home's landscape, the Village, loads its season art from the landscape server once and
 * shows the season's ground; the time moved between two forecast days, again and again as the
 * time bar moves it, asks for it no more.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SeasonArtTest {
    @Test
    fun theVillagesSeasonLoadsOnceWhileTheTimeMovesBetweenDays() {
        val program = ProgramStart()
        repeat(10) {
            program.showForecastHour { it.start > TimeUtils.now() + 2 * 24 * 3600 * 1000L }
            program.showForecastHour { true }
        }
        val book = { program.win.glView.screen.landscape.requiredView.landscapeDisplay.children.single() as SpriteTreeSeasonBook }
        var shown = false
        // the season's tree has faded in over the book's stub
        program.pump { program.onGlThread { shown = book().spriteTree?.getRoot()?.let { it.parent === book().dob && it.alpha == 1f } == true }; shown }
        val asked = program.stubs.landscape.appdataRequests
        assertTrue(asked.isNotEmpty() && asked.all { it.startsWith("/appdata/landscape/village/") })
        assertEquals(asked.distinct(), asked)
        program.onGlThread {
            val root = book().spriteTree!!.getRoot()!!
            assertTrue(root.getChildByName("ground") is TextureBitmap && book().container === root)
        }
        program.stubs.stop()
    }
}
