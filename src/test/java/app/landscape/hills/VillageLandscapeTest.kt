package app.landscape.hills

import app.landscape.city.CityLandscape
import app.landscape.pine.PineLandscape
import app.layout2.SkinRegistry
import app.scene.registry.VillageLandscapeFactory
import app.weather.landscape.WeatherStage
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import rs.lib.mp.pixi.DisplayObjectContainer
import org.robolectric.RobolectricTestRunner
import testutil.placeLocation
import testutil.runToFinish
import testutil.testLandscapeContext
import testutil.testRenderer
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.gl.landscape.parts.LandscapeStub
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class VillageLandscapeTest {
    @Test
    fun theVillageOpensWithItsSeasonBookAndParts() {
        // The season art is asked of the landscape server, which has none to give.
        val server = startLandscapeServer()
        val renderer = testRenderer(1000, 600)
        val stage = WeatherStage(renderer)
        stage.uiManager.controller = object : SkinRegistry() {
            override fun initSkin() {}
        }
        val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        context.getEffects().map["com.yowindow.village"] = VillageLandscapeFactory
        LandscapeInfoCollection.put(LandscapeInfo("com.yowindow.village").also { it.manifest = LandscapeManifest() })
        val host = LandscapeHost(context)
        stage.addChild(host)
        host.setSize(1000f, 600f)

        val task = OpenLandscapeTask(host, "com.yowindow.village")
        runToFinish(task)

        assertTrue(task.isSuccess)
        val landscape = host.landscape as VillageLandscape
        assertTrue(landscape.isAttached())
        // The server has no season art: the book stays, with hills, city and pines built and
        // preloaded in it, and the landscape stub covers the land until a season tree arrives.
        val book = landscape.requiredView.landscapeDisplay.children.single() as SpriteTreeSeasonBook
        val parts = book.children.map { it::class }
        assertTrue(parts == listOf(HillsLandscape::class, CityLandscape::class, PineLandscape::class))
        assertTrue(book.children.all { it.isPreloaded })
        assertTrue((book.dob as DisplayObjectContainer).children.any { it is LandscapeStub })
        stopLandscapeServer(server)
    }
}
