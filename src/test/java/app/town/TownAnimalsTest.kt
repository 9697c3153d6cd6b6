package app.town

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.Frames
import testutil.openTownStreetLife
import testutil.withQuietStreets
import yo.lib.gl.town.cat.Cat
import yo.lib.gl.town.cat.CatBrowseScript
import yo.lib.gl.town.dog.Dog
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.CatsController
import yo.lib.gl.town.street.DogWalkersController

@RunWith(RobolectricTestRunner::class)
class TownAnimalsTest {
    @Test
    fun aCatSpawnedAtAStreetEndWalksItsStreetAndIsRemovedWhenItLeaves() {
        withQuietStreets {
            val (streetLife, context) = openTownStreetLife(creatures = true)
            context.setPlay(true)
            // The cats' controller spawns a cat at an end of one of the men's streets, browsing it.
            CatsController(streetLife).spawn(true)
            val cat = streetLife.container.children.filterIsInstance<Cat>().single()
            val script = cat.script as CatBrowseScript
            assertEquals("Profile", cat.body.requireCurrentArmature().name)
            assertTrue(cat.width > 0 && cat.speed > 0)
            assertTrue(cat.worldX == script.left && cat.direction == 2 || cat.worldX == script.right && cat.direction == 1)
            val leg = cat.body.requireCurrentArmature().findBone("L11")

            // Over the ticks it walks the way it faces (it may sit a while, or turn while sitting),
            // its legs swinging, until it passes a bound, and is then removed and disposed.
            val frames = Frames(context.renderer.ticker)
            var n = 0
            val legAngles = HashSet<Float>()
            var moved = 0f
            while (!cat.isDisposed && n++ < 40000) {
                val x = cat.worldX
                val sign = if (cat.direction == 2) 1 else -1
                legAngles.add(leg.rotation)
                frames.next()
                if (cat.isDisposed) break
                assertTrue("tick $n: ${cat.worldX} from $x, sign $sign", (cat.worldX - x) * sign >= 0f)
                moved += Math.abs(cat.worldX - x)
            }
            assertTrue("ticks $n", cat.isDisposed)
            assertTrue(moved > 0f && legAngles.size > 4 && legAngles.any { it > 0.2f } && legAngles.any { it < -0.2f })
            assertFalse(streetLife.isChild(cat) || streetLife.container.children.contains(cat))
        }
    }

    @Test
    fun aDogWalkerAndTheDogWalkTheirStreetTogetherAndLeaveThroughOneEnd() {
        withQuietStreets {
            val (streetLife, context) = openTownStreetLife(men = true, creatures = true)
            context.setPlay(true)
            // The dog walkers' controller spawns someone at a street end with a dog, facing the same way.
            DogWalkersController(streetLife).spawn(true)
            val dog = streetLife.container.children.filterIsInstance<Dog>().single()
            val walker = streetLife.container.children.filterIsInstance<Man>().single()
            assertEquals(walker.direction, dog.direction)
            assertEquals(walker.worldZ, dog.worldZ, 0.001f)
            assertEquals("Profile", dog.body.requireCurrentArmature().name)
            val sign = if (walker.direction == 2) 1 else -1

            // Over the ticks both walk the way they face until they leave the street, and are removed.
            val frames = Frames(context.renderer.ticker)
            val start = Pair(walker.worldX, dog.worldX)
            var n = 0
            while (!(walker.isDisposed && dog.isDisposed) && n++ < 8000) {
                frames.next()
                if (n == 20) assertTrue((walker.worldX - start.first) * sign > 0f && (dog.worldX - start.second) * sign > 0f)
            }
            assertTrue("ticks $n", n > 20 && walker.isDisposed && dog.isDisposed)
            assertFalse(streetLife.isChild(walker) || streetLife.isChild(dog))
        }
    }
}
