package app.town

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.openTownStreetLife
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer

@RunWith(RobolectricTestRunner::class)
class TownPeopleTest {
    @Test
    fun aGentlemanWalksHisStreetSwingingHisLegsAndLeavesItAtItsEnd() {
        val server = startLandscapeServer()
        // Only the gentleman's skeleton is made here: the street life spawns nobody by itself.
        StreetLife.spawnMen = false
        StreetLife.spawnCreatures = false
        try {
            val (streetLife, context) = openTownStreetLife(men = true)
            context.setPlay(true)

            // The men controller makes a gentleman and routes him from one end of a street to the other.
            val men = streetLife.menController
            val man = men.factory.createMan("gentleman")
            assertTrue(man is Gentleman)
            man.randomise()
            val street = men.randomiseStreet()
            man.runScript(ManRouteScript(man, men.router.buildRoute(men.randomiseStreetEntrance(street, 1), men.randomiseStreetEntrance(street, 2))))
            assertTrue(streetLife.isChild(man))
            assertEquals(2, man.direction)
            assertEquals("Profile", man.body.requireCurrentArmature().name)
            val leg = man.body.requireCurrentArmature().findBone("LegLeft")
            assertTrue(leg.display != null)

            // Over the ticks he walks to the right, his legs swinging, until he leaves the street at x2.
            val ticker = context.renderer.ticker
            var time = ticker.time
            val xs = ArrayList<Float>()
            val legAngles = HashSet<Float>()
            while (!man.isDisposed && xs.size < 4000) {
                xs.add(man.screenX)
                legAngles.add(leg.rotation)
                time += 50
                ticker.tick(time)
            }
            assertTrue(xs.size > 20)
            assertTrue(xs.zipWithNext().all { (a, b) -> b >= a } && xs.last() > xs.first())
            // He came in at x1 and was last seen within a tick's step of x2, the street's end.
            val step = xs.zipWithNext().maxOf { (a, b) -> b - a }
            assertTrue(xs.first() <= street.x1 && xs.last() + step > street.x2)
            assertTrue(legAngles.size > 4 && legAngles.any { it > 0.2f } && legAngles.any { it < -0.2f })
            assertTrue(man.isDisposed)
            assertFalse(streetLife.container.children.contains(man))
            assertFalse(street.actors.contains(man))
        } finally {
            StreetLife.spawnMen = true
            StreetLife.spawnCreatures = true
            stopLandscapeServer(server)
        }
    }
}
