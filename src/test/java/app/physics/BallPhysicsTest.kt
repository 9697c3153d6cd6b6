/*
 * Plays BallPhysics against a stub game handler that records sounds, kicks and drops as strings. A
 * ball falling onto a MotionTracker foot is kicked and rises on the next update. The ball is
 * reported dropped once it lies below the play area.
 */
package app.physics

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadRegistry

@RunWith(RobolectricTestRunner::class)
class BallPhysicsTest {
    /**
     * Stub handler: a 100 by 100 area at the origin with scale 1, and a config with no boost
     * chance and unit factors. Each callback appends to events in call order.
     */
    private class Game : ActivityHandler {
        val events = ArrayList<String>()
        /**
         * Set after construction, because the tracker itself takes the game.
         */
        lateinit var tracker: MotionTracker
        override val scale = 1f
        override val config = object : ActivityHandler.Config {
            override fun kickPower() = 1f
            override fun boostChance() = 0f
            override fun boostFactor() = 1f
            override fun sideKickFactor() = 1f
            override fun minWallSpeed() = 0.5f
        }
        override fun getX() = 0f
        override fun getY() = 0f
        override fun getWidth() = 100f
        override fun getHeight() = 100f
        override fun getFoot() = tracker
        override fun playSound(name: String, volume: Float, x: Float) { events.add(name) }
        override fun onKick() { events.add("kick") }
        override fun onBallDropped(ball: BallPhysics) { events.add("dropped") }
    }

    @Before
    fun setUp() {
        ThreadRegistry.register(ThreadController(Handler(Looper.getMainLooper())), Thread.currentThread())
    }

    @Test
    fun fallingBallIsKickedUpByTheFootAndReportedWhenItDropsOut() {
        val game = Game()
        game.tracker = MotionTracker(game, TextureBitmap(null))
        // The foot is a circle of radius 5 centred at (50, 60), 20 px below the ball's starting y
        // of 40.
        game.tracker.radius = 5f
        game.tracker.recordPosition(50f, 60f)
        val clip = TextureBitmap(null)
        val ball = BallPhysics(game, clip)
        ball.scale = 10f
        ball.setDisplaySize(10f)
        ball.setX(50f)
        ball.setY(40f)

        // 100 ms of gravity: 0.98 units/s down, times 200 px a unit, is 19.6 px, onto the foot.
        ball.update(100L)
        // onKick is recorded before the kick sound, which fixes this order.
        assertEquals(listOf("kick", "soccer_kick"), game.events)
        val yAfterKick = clip.y
        ball.update(16L)
        // A smaller y after the kick means the ball is moving up.
        assertTrue(clip.y < yAfterKick)

        game.events.clear()
        // 200 lies below the 100 px height, so the next update reports only the drop.
        ball.setY(200f)
        ball.update(16L)
        assertEquals(listOf("dropped"), game.events)
    }
}
