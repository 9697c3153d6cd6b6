/*
 * Runs the UI part of the window preload and checks that the atlas it loads reaches the weather
 * stage. The stage and the landscape context share one test renderer. After uiLoadTask finishes,
 * stage.uiAtlas is the same atlas the task reports. The remaining asserts look up named regions, a
 * display object and a texture list in that atlas.
 */
package preload

import app.layout2.DefaultSkin
import app.weather.landscape.WeatherStage
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.Sprite
import testutil.placeLocation
import testutil.registerMainThread
import testutil.runToFinish
import testutil.testLandscapeContext
import testutil.testRenderer
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class UiAtlasLoadTest {
    @Test
    fun thePreloadGivesTheStageTheUiAtlasOfTheRawResources() {
        registerMainThread()
        AppContext.attach(RuntimeEnvironment.getApplication())
        val renderer = testRenderer()
        val stage = WeatherStage(renderer)
        val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        val preload = AndroidWindowPreloadTask(context, "com.yowindow.sky")

        runToFinish(preload.uiLoadTask)

        assertTrue(preload.uiLoadTask.isSuccess)
        val atlas = checkNotNull(stage.uiAtlas)
        assertEquals(atlas, preload.uiLoadTask.uiAtlas)
        // The skin slices its background from "round-rect"; the phone screen's hearts are sprites.
        DefaultSkin(stage.uiManager)
        assertEquals(64f, atlas.requireRegion("round-rect").region.width)
        assertTrue(atlas.requireDisplayObject("Heart") is Sprite)
        // requireTextures returns every texture under that name; the large weather icon set holds
        // 23.
        assertEquals(23, atlas.requireTextures("weather_icons_large").size)
        for (name in listOf("ic_more_vert_white_24dp", "ic_radar_white_24dp", "report_weather", "undo", "search")) {
            assertNotNull(name, atlas.getRegion(name))
        }
    }
}
