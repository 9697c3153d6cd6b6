/*
 * Checks Clock's timer against Robolectric's main looper: two tasks are scheduled 500 ms ahead and
 * one of them is cancelled.
 */
package core

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ClockTest {
    @Test
    fun timerRunsAfterDelayUnlessCancelled() {
        val runs = ArrayList<String>()
        val a = { runs.add("a"); Unit }
        val b = { runs.add("b"); Unit }
        Clock.timer().schedule(a, 500)
        Clock.timer().schedule(b, 500)
        Clock.timer().cancel(b)
        // After 499 ms neither task has run. The last millisecond brings the total to 500 ms and
        // runs only a, because b was cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertEquals(emptyList<String>(), runs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf("a"), runs)
    }
}
