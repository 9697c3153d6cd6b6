package rs.lib.mp.pixi

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * Shows or hides a container with a short fade on the stage's ticker: direction 1 fades it in
 * (from its current alpha to 1), direction 2 fades it out (to 0). [cancel] stops where it is.
 */
class ContainerAnimator(private val target: DisplayObject) {
    private var stage: Stage? = null
    private var direction = 1
    private var running = false
    private var from = 0f
    private var elapsed = 0L
    var duration = 300L

    private val tickListener = EventListener<Event> {
        val s = stage ?: return@EventListener
        elapsed += minOf(100L, s.renderer.ticker.getDelta())
        val k = minOf(1f, elapsed.toFloat() / duration)
        val to = if (direction == 1) 1f else 0f
        target.alpha = from + (to - from) * k
        if (k >= 1f) {
            if (direction == 2) target.visible = false
            stop()
        }
    }

    fun setStage(value: Stage?) {
        stage = value
    }

    fun setDirection(value: Int) {
        direction = value
    }

    fun isRunning(): Boolean = running

    fun start() {
        val s = checkNotNull(stage) { "stage is not set" }
        if (running) stop()
        running = true
        from = target.alpha
        elapsed = 0L
        if (direction == 1) target.visible = true
        s.renderer.ticker.onTick.add(tickListener)
    }

    private fun stop() {
        running = false
        stage?.renderer?.ticker?.onTick?.remove(tickListener)
    }

    fun cancel() {
        if (running) stop()
    }
}
