package app.alarm

import kotlin.math.PI
import kotlin.math.sin
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import timing.Ticker

/**
 * Shakes a button like a ringing bell while the alarm prompt is up: every two seconds it rocks
 * for half a second, its rotation swinging up to 0.25 rad and dying away. Stopping sets it straight.
 */
class BellShakeAnimator(private val ticker: Ticker, private val target: DisplayObject) {
    private var running = false
    private var time = 0L

    private val tickListener = EventListener<Event> {
        time += minOf(100L, ticker.getDelta())
        val t = time % CYCLE_MS
        target.rotation = if (t < SHAKE_MS) {
            val fade = 1f - t.toFloat() / SHAKE_MS
            (0.25f * fade * sin(2 * PI * t / 125.0)).toFloat()
        } else {
            0f
        }
    }

    fun isRunning(): Boolean = running

    fun start() {
        if (running) return
        running = true
        time = 0L
        ticker.onTick.add(tickListener)
    }

    fun stop() {
        if (!running) return
        running = false
        ticker.onTick.remove(tickListener)
        target.rotation = 0f
    }

    companion object {
        private const val CYCLE_MS = 2000L
        private const val SHAKE_MS = 500L
    }
}
