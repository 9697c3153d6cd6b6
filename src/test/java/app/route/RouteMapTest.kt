/*
 * Checks RouteMap's path search on a four-node graph: a path begins at the node nearest the query
 * point and each later step moves to a neighbour of the one before, while a node with no edges is
 * a path by itself.
 */
package app.route

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import particles.Vector2

class RouteMapTest {
    private fun map(): RouteMap {
        val map = RouteMap()
        map.addNode(0, Vector2(0f, 0f))
        map.addNode(1, Vector2(100f, 0f))
        map.addNode(2, Vector2(100f, 100f))
        map.addNode(3, Vector2(500f, 500f))
        map.connect(0, 1)
        map.connect(1, 2)
        // Connecting 2 to 1 again, after 1 to 2, leaves two edges, as the assertion on edgeCount
        // expects; node 3 has no edges.
        map.connect(2, 1)
        return map
    }

    @Test
    fun pathStartsAtNearestNodeAndFollowsEdges() {
        val map = map()
        assertEquals(2, map.edgeCount)
        repeat(20) {
            // The point (90, 10) is about 14 from node 1, 90 from node 0 and 90 from node 2, so
            // node 1 is nearest.
            val path = map.findPath(Vector2(90f, 10f))
            assertEquals(1, path[0])
            assertTrue(path.size >= 2)
            for (i in 1 until path.size) {
                assertTrue(map.getNode(path[i - 1])!!.neighbours.contains(path[i]))
            }
        }
    }

    @Test
    fun nodeWithoutEdgesIsItsOwnPath() {
        // The point (480, 520) is about 28 from node 3, which is nearest, and a node without
        // neighbours yields a one-element path.
        assertEquals(listOf(3), map().findPath(Vector2(480f, 520f)))
    }
}
