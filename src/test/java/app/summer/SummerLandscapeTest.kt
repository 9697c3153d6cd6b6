/*
 * Opens the summer village landscape through the test landscape server and a SummerLandscape
 * factory. It checks that the landscape attaches and that a GrassField is among the landscape
 * display's children. It also counts the debug node and edge objects that the life container holds
 * for the route.
 */
package app.summer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.openLandscape
import yo.lib.mp.gl.landscape.parts.GrassField
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer

@RunWith(RobolectricTestRunner::class)
class SummerLandscapeTest {
    @Test
    fun theSummerVillageOpensWithItsRouteDrawn() {
        val server = startLandscapeServer()
        val id = NativeLandscapeIds.VILLAGE2
        // The lambda makes a fresh SummerLandscape for the landscape with the VILLAGE2 id.
        val (task, host) = openLandscape(id) { SummerLandscape() }

        assertTrue(task.isSuccess)
        val landscape = host.landscape as SummerLandscape
        assertTrue(landscape.isAttached())
        // The grass stands in front of the season book.
        assertTrue(landscape.requiredView.landscapeDisplay.children.any { it is GrassField })
        // Each of the nine route nodes and nine edges is drawn through the projector.
        val names = landscape.life.container.children.map { it.name }
        // The debug shapes are told apart only by name, so both counts depend on those exact
        // names.
        assertEquals(9, names.count { it == "debug_node" })
        assertEquals(9, names.count { it == "debug_edge" })
        stopLandscapeServer(server)
    }
}
