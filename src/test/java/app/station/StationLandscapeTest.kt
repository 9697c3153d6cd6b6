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
    fun theStationOpensWithItsRailsAndTurbinesAndLeavesOutPartsWithoutArt() {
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
        // The street life and the trains need the actors' and trains' art, which is not here:
        // their preloads fail, so they are left out and the rest of the station opens.
        assertTrue(parts.none { it is StationStreet || it is TrainsPart })
        stopLandscapeServer(server)
    }
}
