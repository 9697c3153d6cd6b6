package app.alarm

import kotlin.math.PI
import kotlin.math.sin
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import timing.Ticker

/**
 * Lets a button breathe while the alarm prompt is up: its scale swings 6% around 1 once a second,
 * following the renderer's ticker. Stopping puts the scale back to 1.
 */
class PulseAnimator(private val ticker: Ticker, private val target: DisplayObject) {
    private var running = false
    private var time = 0L

    private val tickListener = EventListener<Event> {
        time += minOf(100L, ticker.getDelta())
        val scale = 1f + 0.06f * sin(2 * PI * time / PERIOD_MS).toFloat()
        target.scaleX = scale
        target.scaleY = scale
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
        target.scaleX = 1f
        target.scaleY = 1f
    }

    companion object {
        private const val PERIOD_MS = 1000L
    }
}
