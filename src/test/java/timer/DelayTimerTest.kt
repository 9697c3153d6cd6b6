/*
 * Drives DelayTimer on Robolectric's paused main looper, advancing its clock by exact amounts to
 * check when ticks fire, when the repeat count stops the timer, and how stop, reset, pause and
 * resume act.
 */
package timer

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadRegistry
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DelayTimerTest {
    private var ticks = 0

    @Before
    fun setUp() {
        // The timer's work runs through the main looper, which idle() advances; the test thread is
        // registered with a controller on that looper.
        ThreadRegistry.register(ThreadController(Handler(Looper.getMainLooper())), Thread.currentThread())
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun firesEveryDelayUntilRepeatCount() {
        val timer = DelayTimer(1000, 2)
        timer.onTick.add(EventListener<Event> { ticks++ })
        timer.start()
        // 999 ms gives no tick, so the first tick comes exactly when the full 1000 ms delay has
        // passed.
        idle(999)
        assertEquals(0, ticks)
        idle(1)
        assertEquals(1, ticks)
        idle(1000)
        assertEquals(2, ticks)
        // After the second of its 2 repeats the timer stops by itself, and a further 5 s adds no
        // tick.
        assertEquals(false, timer.isRunning)
        idle(5000)
        assertEquals(2, ticks)
    }

    @Test
    fun stopInListenerPauseAndReset() {
        // With no repeat count given, the timer ticks every 100 ms until it is stopped. Without
        // the stop, 1000 ms would give 10 ticks.
        val timer = DelayTimer(100)
        timer.onTick.add(EventListener<Event> { if (++ticks == 3) timer.stop() })
        timer.start()
        idle(1000)
        assertEquals(3, ticks)
        // elapsed() counts the ticks fired so far.
        assertEquals(3, timer.elapsed())

        timer.reset()
        assertEquals(0, timer.elapsed())
        // Starting from 10 means the listener's check for 3 never matches again, so it won't stop
        // the timer a second time.
        ticks = 10
        timer.start()
        // Paused straight after start, the timer gives no tick in 1000 ms. After resume, one 100
        // ms delay gives exactly one tick.
        timer.setPaused(true)
        idle(1000)
        assertEquals(10, ticks)
        timer.resume()
        idle(100)
        assertEquals(11, ticks)
        timer.stop()
    }
}
