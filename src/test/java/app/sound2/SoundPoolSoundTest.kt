/*
 * Drives SoundPoolSound against Robolectric's shadow SoundPool. It loads a path, starts the load's
 * player and reports the native load as done or failed. It checks the player's outcome and, on
 * success, that the instance is cached for its path and that playing reaches the native pool. Each
 * step is followed by idling the main looper so that posted callbacks run.
 */
package app.sound2

import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.TestSoundManager
import testutil.registerMainThread

@RunWith(RobolectricTestRunner::class)
class SoundPoolSoundTest {
    private val path = "/sounds/yolib/duck-1.mp3"

    @Before
    fun setUp() {
        registerMainThread()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aLoadedSoundPlaysThroughTheNativePool() {
        val pool = SoundPoolSound(TestSoundManager())
        // Runs the work the constructor posted to the main looper before any load.
        idle()
        val instance = pool.load(path)
        val player = checkNotNull(instance.player)
        player.start()
        idle()
        assertFalse(player.isFinished)
        // Reports the native load of the path as done; until this the player stays unfinished.
        shadowOf(pool.native).notifyPathLoaded(path, true)
        idle()
        assertTrue(player.isSuccess)
        // The loaded instance is kept for its path, and playing it goes to the native pool.
        assertSame(instance, pool.load(path))
        pool.playSound(path, 0.5f, 0f, 0)
        assertTrue(shadowOf(pool.native).wasPathPlayed(path))
        pool.dispose()
    }

    @Test
    fun aSoundThatFailsToLoadEndsItsPlayerWithAnError() {
        val pool = SoundPoolSound(TestSoundManager())
        idle()
        val player = checkNotNull(pool.load(path).player)
        player.start()
        idle()
        // Reports the load as failed, which ends the player without success.
        shadowOf(pool.native).notifyPathLoaded(path, false)
        idle()
        assertTrue(player.isFinished)
        assertFalse(player.isSuccess)
        pool.dispose()
    }
}
