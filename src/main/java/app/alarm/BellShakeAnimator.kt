package app.alarm

import app.layout2.ButtonControl
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import timing.Ticker
import kotlin.math.PI
import kotlin.math.sin

internal class BellShakeAnimator(private val ticker: Ticker, private val button: ButtonControl) {
    private var elapsed = 0L
    /**
     * Runs once: it removes itself, then centres the pivot so rotation turns around the button
     * middle.
     */
    private val addedListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            button.getOnAddedToStage().remove2(this)
            button.validate()
            button.setPivotX(button.getWidth() / 2)
            button.setPivotY(button.getHeight() / 2)
        }
    }
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            // While off stage no time accumulates, so the cycle pauses instead of skipping ahead.
            if (button.getStage() == null) return;

            elapsed += ticker.delta
            val delay = 3000f
            val animationTime = 0.2f
            // f is the fraction of a 3000 ms cycle; n counts whole cycles since start.
            val f = (elapsed % delay.toLong()) / delay
            val n = (elapsed / delay).toLong()
            // Motion only in the first 20% of each cycle, i.e. 600 ms, then the button rests
            // upright.
            if (f <= animationTime) {
                // every tenth cycle the button turns once, otherwise it wiggles by up to 15 degrees
                val angle = if ((n % 10) == 9L) {
                    // f / 0.2 runs 0 to 1, giving one full 360 degree turn in radians.
                    f / animationTime * 1 * 360 * PI / 180.0
                } else {
                    // Sine argument runs 0 to 20 radians, about three swings, within plus or minus
                    // 15 degrees.
                    sin((f / animationTime * 20).toDouble()) * 15 * PI / 180.0
                }
                val t = angle.toFloat()
                button.setRotation(t)
            } else {
                button.setRotation(0f)
            }
        }
    }

    fun start() {
        button.getOnAddedToStage().add2(addedListener)
        ticker.onTick.add2(tickListener)
    }

    /**
     * Resets rotation so a stop mid-shake never leaves the button tilted.
     */
    fun stop() {
        ticker.onTick.remove2(tickListener)
        button.setRotation(0f)
    }

    companion object
}

// Control's onAddedToStage signal, as the animator calls it.
private fun ButtonControl.getOnAddedToStage() = onAddedToStage
