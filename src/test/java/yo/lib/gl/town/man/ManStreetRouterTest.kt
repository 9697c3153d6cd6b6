package yo.lib.gl.town.man

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation

class ManStreetRouterTest {
    // Two streets, near (z 100) and far (z 300), joined by a left avenue (x 200) and a right one
    // (x 800); a third street is joined to nothing.
    private val near = Street(0f, 1000f, 100f)
    private val far = Street(0f, 1000f, 300f)
    private val alone = Street(0f, 1000f, 500f)
    // Avenue's arguments are x1, x2, widths, z1, z2.
    private val left = Avenue(200f, 200f, 20f, 20f, 100f, 300f)
    private val right = Avenue(800f, 800f, 20f, 20f, 100f, 300f)

    init {
        for (street in listOf(near, far)) {
            for (avenue in listOf(left, right)) {
                val ix = Intersection(0, 0)
                ix.street = street
                ix.avenue = avenue
                street.intersections.add(ix)
                avenue.intersections.add(ix)
            }
        }
    }

    private fun at(road: Road, x: Float) = StreetLocation().also { it.road = road; it.x = x }

    @Test
    fun aRouteCrossesOverTheNearestAvenueAndHeadsEachLegTowardTheFinish() {
        val router = ManStreetRouter()
        // From x 700 the right avenue is nearer: up it toward the far street, then right to x 900.
        val from = at(near, 700f)
        val to = at(far, 900f)
        val route = router.buildRoute(from, to)
        assertEquals(4, route.size)
        assertSame(from, route[0])
        assertSame(right, route[1].road)
        assertEquals(3, route[1].direction)
        assertSame(far, route[2].road)
        assertEquals(2, route[2].direction)
        assertSame(to, route[3])

        // Back from the far street at x 300 to x 50 on the near one: down the left avenue, then left.
        val back = router.buildRoute(at(far, 300f), at(near, 50f))
        assertSame(left, back[1].road)
        assertEquals(4, back[1].direction)
        assertEquals(1, back[2].direction)

        // On one street, or between roads that are not joined, the man walks straight to the finish.
        assertEquals(2, router.buildRoute(at(near, 100f), at(near, 900f)).size)
        assertEquals(2, router.buildRoute(at(near, 100f), at(alone, 900f)).size)
    }

    @Test
    fun outOfADoorTheManFirstStepsOntoItsStreetTowardTheFinish() {
        val router = ManStreetRouter()
        val door = GateLocation().also { it.road = near; it.x = 500f }
        val route = router.buildRoute(door, at(near, 100f))
        assertEquals(3, route.size)
        assertSame(near, route[1].road)
        assertEquals(500f, route[1].x)
        assertEquals(1, route[1].direction)
        // A finish at the street's end (anchor) is resolved to that end: x 1000, to the right.
        val end = StreetLocation().also { it.road = near; it.anchor = StreetLocation.ID_END }
        assertEquals(2, router.buildRoute(door, end)[1].direction)
    }
}
