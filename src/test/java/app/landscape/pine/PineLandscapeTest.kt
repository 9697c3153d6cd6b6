/*
 * Builds a small display tree of named nodes, hosts it in a minimal Landscape with a PineLandscape
 * part, and watches the rotation of the branch_mc node. The branch has to stay still before play
 * starts, change while playing in an 8-speed wind, and stop changing once the wind drops to 0. The
 * main looper is advanced in fixed steps and serves as the clock.
 */
package app.landscape.pine

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import testutil.placeLocation
import testutil.testStage
import testutil.registerMainThread
import testutil.showMoment
import testutil.testLandscapeContext
import testutil.testRenderer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.moment.MomentModel
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PineLandscapeTest {
    /**
     * The pines over a display tree of their own, as the season book would give them.
     */
    private class PinesLandscape(private val root: DisplayObjectContainer) : Landscape() {
        /**
         * Sets up the view, then adds a root part whose display object is the prebuilt tree, with
         * the pines part as its child.
         */
        override fun doInit() {
            val view = LandscapeView(this)
            setView(view)
            val part = object : LandscapePart("root") {
                // Returns the given tree rather than creating one, so the test holds the branch it
                // watches.
                override fun doCreateDob(): DisplayObject = root
            }
            part.add(PineLandscape())
            view.landscapeDisplay.add(part)
        }
    }

    /**
     * Returns the same object so the named node can be added in one expression.
     */
    private fun named(dob: DisplayObject, name: String): DisplayObject {
        dob.name = name
        return dob
    }

    @Test
    fun pinesSwayInTheWindWhilePlaying() {
        registerMainThread()
        val root = DisplayObjectContainer()
        val pines = named(DisplayObjectContainer(), "pine_mc") as DisplayObjectContainer
        root.addChild(pines)
        pines.addChild(named(DisplayObjectContainer(), "trunk_mc"))
        val group = named(DisplayObjectContainer(), "pine1_mc") as DisplayObjectContainer
        pines.addChild(group)
        group.addChild(named(DisplayObjectContainer(), "block_mc"))
        val branch = named(DisplayObject(), "branch_mc")
        group.addChild(branch)

        // A 1000x600 renderer and stage, with a context on a moment model at a test location.
        val renderer = testRenderer(1000, 600)
        val stage = testStage(renderer)
        val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        // Noon weather with wind speed 8 from direction 90.
        showMoment(context, "2026-06-21T12:00:00Z", """{"wind":{"speed":{"value":"8"},"direction":{"value":"90"}}}""")
        val info = LandscapeInfo("com.yowindow.village")
        info.manifest = LandscapeManifest()
        val landscape = PinesLandscape(root)
        // Attached to the context, put on the stage, sized to the renderer and then given its
        // info, in that order.
        landscape.attach(context, info)
        stage.addChild(landscape)
        landscape.setViewSize(1000, 600)
        landscape.attachLandscape(info)

        // Standing still until the landscape plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(0f, branch.rotation, 0f)
        landscape.setPlay(true)
        // Ten samples 100 ms apart; more than one distinct rotation shows the branch moved.
        val rotations = HashSet<Float>()
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rotations.add(branch.rotation)
        }
        assertNotEquals(1, rotations.size)

        // In calm air the swinging stops.
        showMoment(context, "2026-06-21T12:00:00Z", """{"wind":{"speed":{"value":"0"},"direction":{"value":"90"}}}""")
        // Taken right after calm weather is set, and checked again 500 ms later for no change.
        val still = branch.rotation
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(still, branch.rotation, 0f)
    }
}
