/*
 * Checks that a Ticker measures the time between ticks and that its event queue runs timed events.
 * An event removed early runs at once with isCancelled true; one left in the queue runs
 * uncancelled once its delay has passed.
 */
package timing

import org.junit.Assert.assertEquals
import org.junit.Test
import time.TimedEvent

class TickerTest {
    @Test
    fun queuedEventsRunWhenDueOrCancelledOnRemove() {
        val runs = ArrayList<String>()
        val ticker = Ticker()
        val queue = ticker.getEventQueue()
        queue.add(object : TimedEvent(100) {
            override fun run(isCancelled: Boolean) { runs.add("a $isCancelled") }
        })
        val b = queue.add(object : TimedEvent(100) {
            override fun run(isCancelled: Boolean) { runs.add("b $isCancelled") }
        })
        ticker.tick(1000)
        ticker.tick(1060)
        // deltaMs is the gap between the last two ticks: 1060 - 1000.
        assertEquals(60L, ticker.deltaMs)
        // Removing b runs it at once, cancelled, before any further tick.
        queue.remove(b)
        assertEquals(listOf("b true"), runs)
        // By 1200, 200 ms after the first tick, a's 100 ms delay has passed.
        ticker.tick(1100)
        ticker.tick(1200)
        assertEquals(listOf("b true", "a false"), runs)
    }
}
