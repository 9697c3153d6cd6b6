package app.station

import app.scene.registry.StationFactory
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.openLandscape
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.gl.landscape.parts.TappableMaterialPart
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer

@RunWith(RobolectricTestRunner::class)
class StationLandscapeTest {
    @Test
    fun theStationOpensWithItsRailsTurbinesStreetLifeAndTrains() {
        // The season art is asked of the landscape server, which has none to give.
        val server = startLandscapeServer()
        val id = NativeLandscapeIds.STATION
        // The landscape's folder in the assets, as its bundled info gives it.
        val (task, host) = openLandscape(id, StationFactory, "landscape/station")

        assertTrue(task.isSuccess)
        val landscape = host.landscape as StationLandscape
        assertTrue(landscape.isAttached())
        val book = landscape.requiredView.landscapeDisplay.children.single() as SpriteTreeSeasonBook
        val parts = book.children
        // Both wind turbines and the rails, asphalt, tunnel and river materials are built.
        assertTrue(parts.count { it is WindTurbine } == 2)
        assertTrue(parts.count { it is TappableMaterialPart } == 6)
        // The street life and the trains load the actors' and trains' placeholder art of the assets.
        assertTrue(parts.any { it is StationStreet } && parts.any { it is TrainsPart })
        stopLandscapeServer(server)
    }
}
