/*
 * Opens the real airport landscape through AirportFactory, served by a local landscape server. It
 * checks that the landscape's display holds one season book whose only child is the airport. The
 * airport's parts must include cars and all be preloaded. With no local folder, no planes part
 * remains.
 */
package app.airport

import airport.CarsPart
import airport.PlanesPart
import app.scene.registry.AirportFactory
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.openLandscape
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer

@RunWith(RobolectricTestRunner::class)
class AirportLandscapeTest {
    @Test
    fun theAirportOpensWithItsRunwayAndCars() {
        // The server is started before the landscape opens and is stopped after the checks.
        val server = startLandscapeServer()
        val (task, host) = openLandscape("com.yowindow.airport", AirportFactory)

        assertTrue(task.isSuccess)
        val landscape = host.landscape as AirportLandscape
        val book = landscape.requiredView.landscapeDisplay.children.single() as SpriteTreeSeasonBook
        assertTrue(book.children.single() === landscape.airport)
        val parts = landscape.airport.children
        // At least one part is a CarsPart, and every part has finished its preload.
        assertTrue(parts.any { it is CarsPart } && parts.all { it.isPreloaded })
        // Opened with no folder of its own (no local path), the planes find no atlas: the planes part drops out.
        assertTrue(parts.none { it is PlanesPart })
        stopLandscapeServer(server)
    }
}
