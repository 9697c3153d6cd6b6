/*
 * Checks how Actor2d projects world coordinates and runs its script queue. With a Projector at
 * distance 100, screen position and content scale follow world position and depth. Z-order updates
 * reorder siblings by depth. The script test ticks a Ticker by hand in 50 ms steps.
 */
package rs.lib.mp.gl.actor

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import projection.Projector
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.script.DurationScript
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadRegistry
import timing.Ticker

@RunWith(RobolectricTestRunner::class)
class Actor2dTest {
    @Before
    fun setUp() {
        ThreadRegistry.register(ThreadController(Handler(Looper.getMainLooper())), Thread.currentThread())
    }

    @Test
    fun worldPositionIsProjectedAndTheFarthestActorIsDrawnFirst() {
        val parent = DisplayObjectContainer()
        val near = Actor2d(DisplayObjectContainer())
        val far = Actor2d(DisplayObjectContainer())
        val projector = Projector()
        projector.setDistance(100f)
        for (actor in listOf(near, far)) {
            actor.projector = projector
            actor.isZOrderUpdateEnabled = true
            parent.addChild(actor)
        }
        // At depth 100 the distance halves everything: position, and the scale of the content.
        far.setWorldZ(100f)
        far.setWorldX(40f)
        // World x 40 times the 0.5 depth scale gives screen x 20.
        assertEquals(20f, far.x, 1e-5f)
        assertEquals(0.5f, far.getDobScale(), 1e-5f)
        assertEquals(listOf(far, near), parent.children)

        // Facing the other way mirrors the actor without changing its scale.
        far.setDirection(1)
        assertEquals(-0.5f, far.getDobScale(), 1e-5f)
        // Direction 1 flips the sign of the display object's scale, while getZScale keeps the
        // depth scale positive.
        assertEquals(0.5f, far.getZScale(), 1e-5f)
    }

    @Test
    fun nextScriptWaitsForTheRunningOneAndTicksStopWhilePaused() {
        val actor = Actor2d(DisplayObjectContainer())
        val ticker = Ticker()
        actor.ticker = ticker
        val walk = DurationScript(100)
        val turn = DurationScript(100)
        actor.runScript(walk)
        actor.runNextScript(turn)
        var time = 0L
        ticker.tick(time)
        actor.setPlay(false)
        repeat(10) { time += 50; ticker.tick(time) }
        // While the actor is paused, ten ticks of 50 ms do not count toward walk's 100 ms.
        assertTrue(walk.isRunning)

        actor.setPlay(true)
        time += 50; ticker.tick(time)
        time += 50; ticker.tick(time)
        assertFalse(walk.isRunning)
        // Two more 50 ms ticks finish walk. The queued turn then starts at once and becomes the
        // current script.
        assertTrue(turn.isRunning)
        assertEquals(turn, actor.getScript())
    }
}
