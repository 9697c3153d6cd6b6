package app.summer

import app.layout2.SkinRegistry
import app.weather.landscape.WeatherStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.placeLocation
import testutil.runToFinish
import testutil.testLandscapeContext
import testutil.testRenderer
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.gl.landscape.parts.GrassField
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class SummerLandscapeTest {
    @Test
    fun theSummerVillageOpensWithItsRouteDrawn() {
        val server = startLandscapeServer()
        val renderer = testRenderer(1000, 600)
        val stage = WeatherStage(renderer)
        stage.uiManager.controller = object : SkinRegistry() {
            override fun initSkin() {}
        }
        val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        val id = NativeLandscapeIds.VILLAGE2
        context.getEffects().map[id] = { SummerLandscape() }
        LandscapeInfoCollection.put(LandscapeInfo(id).also { it.manifest = LandscapeManifest() })
        val host = LandscapeHost(context)
        stage.addChild(host)
        host.setSize(1000f, 600f)

        val task = OpenLandscapeTask(host, id)
        runToFinish(task)

        assertTrue(task.isSuccess)
        val landscape = host.landscape as SummerLandscape
        assertTrue(landscape.isAttached())
        // The grass stands in front of the season book.
        assertTrue(landscape.requiredView.landscapeDisplay.children.any { it is GrassField })
        // Each of the nine route nodes and nine edges is drawn through the projector.
        val names = landscape.life.container.children.map { it.name }
        assertEquals(9, names.count { it == "debug_node" })
        assertEquals(9, names.count { it == "debug_edge" })
        stopLandscapeServer(server)
    }
}
