package app.landscape.parts

import app.layout2.SkinRegistry
import app.weather.landscape.WeatherStage
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import seaside.Sea
import testutil.placeLocation
import testutil.runToFinish
import testutil.testLandscapeContext
import testutil.testRenderer
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class SeasideLandscapeTest {
    @Test
    fun theSeasideOpensWithItsSeaAndShore() {
        val server = startLandscapeServer()
        val renderer = testRenderer(1000, 600)
        val stage = WeatherStage(renderer)
        stage.uiManager.controller = object : SkinRegistry() {
            override fun initSkin() {}
        }
        val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        context.getEffects().map["com.yowindow.seaside"] = { SeasonLandscape() }
        LandscapeInfoCollection.put(LandscapeInfo("com.yowindow.seaside").also { it.manifest = LandscapeManifest() })
        val host = LandscapeHost(context)
        stage.addChild(host)
        host.setSize(1000f, 600f)

        val task = OpenLandscapeTask(host, "com.yowindow.seaside")
        runToFinish(task)

        assertTrue(task.isSuccess)
        val landscape = host.landscape as SeasonLandscape
        assertTrue(landscape.isAttached())
        // The season book holds the shore, the village and the sea with its waves, boats and beacon.
        val book = landscape.requiredView.landscapeDisplay.children.single() as SpriteTreeSeasonBook
        val parts = book.children.map { it::class.simpleName }
        assertTrue(parts.containsAll(listOf("MountainsLand", "FrontLand", "BackLand", "Village", "Sea", "Gull")))
        assertTrue(book.children.all { it.isPreloaded })
        val sea = landscape.seasonBook
        assertTrue(sea is Sea && sea.children.map { it::class.simpleName }.containsAll(listOf("WavesPart", "BeaconLightPart")))
        stopLandscapeServer(server)
    }
}
