/*
 * Exercises script timing against a Ticker fed with explicit millisecond stamps. A DurationScript
 * counts only ticks that arrive while it plays, and it ends once their sum reaches its duration. A
 * SerialScript starts its children one after another, and it is cancelled as a whole when a child
 * is cancelled.
 */
package rs.lib.mp.script

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import timing.Ticker

class ScriptTest {

    @Test
    fun durationScriptFinishesWhenTicksReachDurationAndPausesWithPlay() {
        val ticker = Ticker()
        val script = DurationScript(1000)
        script.setTicker(ticker)
        var finished = 0
        script.onFinishCallback = object : Script.FinishCallback {
            override fun onEvent(s: Script) {
                finished++
            }
        }
        var time = 0L
        // The first tick at 0 sets the ticker's time before the script starts, so each later 16 ms
        // step counts as a delta.
        ticker.tick(time)
        script.start()
        for (i in 1..30) {
            time += 16
            ticker.tick(time)
        }
        // 30 ticks of 16 ms give 480 ms played. The next 100 ticks pass while paused; if they
        // counted, the script would already have ended.
        script.setPlay(false)
        for (i in 1..100) {
            time += 16
            ticker.tick(time)
        }
        assertTrue(script.isRunning)
        script.setPlay(true)
        // 32 more ticks bring the played time to 62 x 16 = 992 ms, still under 1000, so the script
        // runs on. The 63rd tick reaches 1008 ms and ends it.
        for (i in 31..62) {
            time += 16
            ticker.tick(time)
        }
        assertTrue(script.isRunning)
        time += 16
        ticker.tick(time)
        assertFalse(script.isRunning)
        assertFalse(script.isCancelled)
        assertEquals(1, finished)

        // A script that finishes as it starts is not ticked afterwards.
        var ticks = 0
        val instant = object : Script() {
            // finish is called inside doStart, so the script is already done when start returns,
            // and the next tick must not reach doTick.
            override fun doStart() = finish()
            override fun doTick(delta: Long) {
                ticks++
            }
        }
        instant.setTicker(ticker)
        instant.start()
        ticker.tick(time + 16)
        assertEquals(0, ticks)
    }

    @Test
    fun serialScriptRunsItemsInOrderAndCancelOfChildCancelsAll() {
        val ticker = Ticker()
        val first = DurationScript(32)
        val second = DurationScript(32)
        first.setTicker(ticker)
        second.setTicker(ticker)
        val serial = SerialScript()
        serial.addScript(first)
        serial.addScript(second)
        serial.start()
        assertTrue(first.isRunning)
        // SerialScript.start starts only its first child.
        assertFalse(second.isStarted())
        // The tick at 0 adds no time. The ticks at 16 and 32 bring the first script to its 32 ms,
        // and that finish starts the second.
        ticker.tick(0)
        ticker.tick(16)
        ticker.tick(32)
        assertFalse(first.isRunning)
        assertTrue(second.isRunning)
        assertTrue(serial.isRunning)
        second.cancel()
        assertTrue(serial.isCancelled)
        assertFalse(serial.isRunning)

        // With no children, the serial script completes at once on start.
        val empty = SerialScript()
        empty.start()
        assertFalse(empty.isRunning)
        assertTrue(empty.isComplete())
    }
}
