/*
 * Opens the oriental landscape and follows its single lantern. The lantern stays detached until
 * the season tree supplies its art and hangs still without wind. It swings opposite to the wind's
 * sign, reverses when the wind turns, and shows its lit image at night. Wind and time are fed
 * through showMoment, and the main looper is idled so the swing can develop before each rotation
 * check.
 */
package app.oriental

import android.os.Looper
import app.house.House
import app.house.Lantern
import app.scene.registry.OrientalFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.openLandscape
import testutil.image
import testutil.node
import testutil.showMoment
import testutil.showSeasonTree
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OrientalLanternsTest {
    /**
     * Weather JSON with a wind of speed 8 in the given direction, in the form showMoment takes.
     */
    private fun wind(direction: Int) =
        """{"wind":{"speed":{"value":"8"},"direction":{"value":"$direction"}}}"""

    @Test
    fun theLanternsSwayAgainstTheWind() {
        val server = startLandscapeServer(seasons = false)
        val (task, host) = openLandscape("com.yowindow.oriental", OrientalFactory)

        assertTrue(task.isSuccess)
        val landscape = host.landscape as OrientalLandscape
        val book = landscape.requiredView.landscapeDisplay.children.single() as SpriteTreeSeasonBook
        // single asserts that there is exactly one house in the book and exactly one lantern in
        // that house.
        val house = book.children.filterIsInstance<House>().single()
        val lantern = house.children.filterIsInstance<Lantern>().single()
        // The parts wait for the season's art.
        assertTrue(!lantern.isAttached)
        // The tree gives the house one lantern holding body, on and off images, and the lantern
        // attaches to these.
        showSeasonTree(book, node("house_mc", node("lantern1_mc", image("body_mc"), image("on_mc"), image("off_mc"))))
        assertTrue(lantern.isAttached)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(2))
        // No wind: the lantern hangs still.
        assertEquals(0f, lantern.dob!!.rotation)

        // The wind blows one way, the lantern swings the other way, and back with the wind turned.
        showMoment(landscape.context, "2026-06-01T12:00:00Z", wind(90))
        // The expected sign is read from the landscape's wind rather than from the direction. The
        // test therefore does not depend on how direction 90 maps to a signed speed.
        val sign = Math.signum(landscape.getWind().speed)
        assertTrue(sign != 0f)
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(-sign, Math.signum(lantern.dob!!.rotation))
        // Turning the wind to 270 is expected to flip its sign, so after a longer idle the
        // lantern's rotation takes the first wind's sign.
        showMoment(landscape.context, "2026-06-01T12:00:00Z", wind(270))
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(sign, Math.signum(lantern.dob!!.rotation))

        // At night the lantern is lit.
        val lantern1 = lantern.dob as rs.lib.mp.pixi.DisplayObjectContainer
        // At noon the off image shows and the on image is hidden. At 23:30 the two swap.
        assertTrue(lantern1.getChildByName("off_mc").isVisible && !lantern1.getChildByName("on_mc").isVisible)
        showMoment(landscape.context, "2026-06-01T23:30:00Z", wind(270))
        assertTrue(lantern1.getChildByName("on_mc").isVisible && !lantern1.getChildByName("off_mc").isVisible)
        stopLandscapeServer(server)
    }
}
