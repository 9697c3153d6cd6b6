package app.ocean

import app.scene.registry.OceanLandscapeFactory
import ocean.sinking.Boat
import ocean.sinking.Duck
import ocean.sinking.OceanItem
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.image
import testutil.node
import testutil.openOnStage
import testutil.showSeasonTree
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer

@RunWith(RobolectricTestRunner::class)
class OceanLifeTest {
    /**
     * Opens the ocean on a stage (testutil's openOnStage) in [weatherJson], hands its season
     * book art (its sea, and the ocean life's symbols: the boat's front and back with their bodies and
     * lights unless not [withBoat], the duck, and unless not [withOthers] the iceberg, the fish and the spray's drop), plays
     * it, and clears the water of what the life brought in on its own.
     */
    private fun openOcean(weatherJson: String?, withBoat: Boolean = true, withOthers: Boolean = true): Pair<OceanLife, LandscapeHost> {
        val ocean = OceanLandscapeFactory()
        val host = openOnStage(ocean, "com.yowindow.ocean", weatherJson)
        val book = ocean.requiredView.landscapeDisplay.children.single() as SpriteTreeSeasonBook
        val half = { name: String -> node(name, image("body"), image("light")) }
        val boat = if (withBoat) listOf(node("Boat", half("front"), half("back"), symbol = true)) else emptyList()
        val others = if (withOthers) listOf(image("Iceberg", symbol = true), image("Fish", symbol = true), image("Drop", symbol = true)) else emptyList()
        showSeasonTree(book, node("sea"), *boat.toTypedArray(), image("yolib/duck-08", symbol = true), *others.toTypedArray())
        host.setContentPlay(true)
        val life = book.children.single() as OceanLife
        assertTrue(life.isAttached)
        life.items.toList().forEach { life.remove(it) }
        return Pair(life, host)
    }

    private fun frames(host: LandscapeHost, count: Int, from: Long = 0L, until: () -> Boolean = { false }): Long {
        var time = from
        repeat(count) {
            if (until()) return time
            time += 20
            host.context.renderer.ticker.tick(time)
        }
        return time
    }

    @Test
    fun aBoatSailsOntoItsIcebergCapsizesAndSinks() {
        val server = startLandscapeServer()
        val (life, host) = openOcean(null)
        val boat = life.spawn(OceanLife.BOAT, 2) as Boat
        val iceberg = boat.iceberg
        // The boat comes in from the left, the iceberg drifts in the middle third the other way.
        assertTrue(boat.worldX < 0 && boat.velocityX > 0 && iceberg.velocityX < 0)
        val land = life.view.rightEdge
        assertTrue(iceberg.worldX > land / 3 && iceberg.worldX < land * 2 / 3)
        val icebergSpeed = iceberg.velocityX
        val start = boat.worldX
        var time = frames(host, 3000) { boat.isCapsized() }
        // It ran onto the iceberg: both are struck, and the iceberg bounces back, spinning.
        assertTrue(boat.isCapsized() && iceberg.isCapsized() && boat.worldX > start)
        assertTrue(iceberg.worldX - boat.worldX < boat.width * 0.54f)
        assertEquals(icebergSpeed * -0.3f, iceberg.velocityX, 1e-4f)
        assertTrue(iceberg.rotationSpeed != 0f)
        // It goes down over the next 22 seconds of the clock; here they are run through at once.
        OceanItem::class.java.getDeclaredField("startTime").also { it.isAccessible = true }.set(boat, System.currentTimeMillis() - 21000)
        time = frames(host, 5, time)
        assertTrue(boat.content.rotation != 0f && boat in life.items)
        OceanItem::class.java.getDeclaredField("startTime").also { it.isAccessible = true }.set(boat, System.currentTimeMillis() - 23000)
        frames(host, 5, time)
        // Sunk: it has left the ocean, and its iceberg with it.
        assertTrue(boat !in life.items && boat.parent == null && iceberg !in life.items && iceberg.parent == null)
        stopLandscapeServer(server)
    }

    @Test
    fun inWindADuckDriftsDownwindAndComesBackFromTheOtherSide() {
        val server = startLandscapeServer()
        val (life, host) = openOcean("""{"wind":{"speed":{"value":"8"},"direction":{"value":"90"}}}""")
        // Sent to the left, it turns with the wind (which blows to the right) and drifts faster than
        // it would swim.
        val duck = life.spawn(OceanLife.DUCK, 1)!!
        assertTrue(duck.direction == 2 && duck.velocityX > kotlin.math.abs(duck.velocity))
        duck.worldX = life.view.rightEdge + duck.width / 2
        frames(host, 5) { duck.worldX < 0 }
        // Past the right edge it comes back in at the left one instead of leaving.
        assertTrue(duck in life.items && duck.worldX < 0 && duck.velocityX > 0)
        stopLandscapeServer(server)
    }

    @Test
    fun theDucksThatTheWindKeepsOnTheWaterHoldAtMostAThirdOfItsPlaces() {
        val server = startLandscapeServer()
        // Of the art only the duck's symbol: ducks and splashing ducks come in.
        val (life, host) = openOcean("""{"wind":{"speed":{"value":"8"},"direction":{"value":"90"}}}""", withBoat = false, withOthers = false)
        repeat(2) { life.spawn(OceanLife.DUCK, 2) }
        // 80 seconds: some more come in, none of them a duck.
        frames(host, 4000)
        assertEquals(2, life.items.count { it is Duck })
        assertTrue(life.items.size in 3..6)
        stopLandscapeServer(server)
    }

    @Test
    fun inStillAirWhatLeavesTheScreenLeavesTheOcean() {
        val server = startLandscapeServer()
        val (life, host) = openOcean(null)
        val duck = life.spawn(OceanLife.DUCK, 2)!!
        assertEquals(duck.velocity, duck.velocityX, 0f)
        duck.worldX = life.view.rightEdge + duck.width / 2
        var time = frames(host, 5) { duck !in life.items }
        assertTrue(duck !in life.items && duck.parent == null)
        // One that stays outside without coming in is let go after ten seconds.
        val still = life.spawn(OceanLife.FISH, 2)!!
        still.velocityX = 0f
        still.worldX = -still.width
        time = frames(host, 490, time)
        assertTrue(still in life.items)
        frames(host, 20, time)
        assertTrue(still !in life.items)
        stopLandscapeServer(server)
    }

    @Test
    fun aFishSwimsUnderTheSurfaceBelowABoatAndASplashingDuckThrowsDrops() {
        val server = startLandscapeServer()
        val (life, host) = openOcean(null)
        val boat = life.spawn(OceanLife.BOAT, 2)!!
        val fish = life.spawn(OceanLife.FISH, 2)!!
        val duck = life.spawn(OceanLife.SPLASHING_DUCK, 2)!!
        // The fish, come in after the boat, is drawn under it, and swims under the water line.
        val children = life.container.children
        assertTrue(fish.isSubmerged && children.indexOf(fish) < children.indexOf(boat))
        shadowOf(Looper.getMainLooper()).idle()
        frames(host, 10)
        assertTrue(fish.content.y > 0f)
        val splash = checkNotNull(duck.splash)
        assertTrue(splash.parent === duck && splash.children.isNotEmpty())
        stopLandscapeServer(server)
    }

    @Test
    fun everyTenToTwentySecondsSomethingComesInThatTheArtHas() {
        val server = startLandscapeServer()
        val (life, host) = openOcean(null, withBoat = false)
        // Without the boat's symbol there is no boat (and no iceberg for it).
        assertNull(life.spawn(OceanLife.BOAT, 2))
        assertTrue(life.items.isEmpty())
        frames(host, 490)
        assertTrue(life.items.isEmpty())
        frames(host, 510, 490 * 20L)
        assertTrue(life.items.size == 1 && life.items.none { it is Boat })
        stopLandscapeServer(server)
    }
}
