package app.alarm

import app.layout2.ButtonControl
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Rect2
import timing.Ticker
import kotlin.math.PI
import kotlin.math.cos

internal class PulseAnimator(private val ticker: Ticker, private val button: ButtonControl) {
    private var elapsed = 0L
    private var bounds: Rect2? = null
    /**
     * Runs once on first stage add: centres icon and label, then pivots at the middle so scaling
     * grows from the centre.
     */
    private val addedListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            button.labelAlign = 1
            button.textField!!.alignment = 4
            button.getOnAddedToStage().remove2(this)
            button.validate()
            button.setPivotX(button.getWidth() / 2)
            button.setPivotY(button.getHeight() / 2)
        }
    }
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            if (button.getStage() == null) return;
            val b1 = bounds
            if (b1 ==null) {
                // Waits until layout has given the button a width before capturing its bounds.
                if (button.getWidth() == 0f) return
                bounds = Rect2()
                val b = bounds!!
                b.setX(button.getX())
                b.setY(button.getY())
                b.setWidth(button.getWidth())
                b.setHeight(button.getHeight())
            }

            elapsed += ticker.delta
            val delay = 4000f
            // f is the fraction of a 4000 ms cycle, so scale-up takes 1200 ms and the hold 200 ms.
            val f = (elapsed % delay.toLong()) / delay

            // scale-up: [0.0, 0.3] -> cosine ease -> [0, 1]
            // hold: [0.3, 0.35] -> 1
            // scale-down: [0.35, 1.0] -> cosine ease -> [1, ~0]
            var scale: Float
            if (f < 0.3f) {
                // Maps f from 0 to 0.3 onto cos(PI..2PI)/2+0.5, rising from 0 to 1.
                scale = (cos(PI * (1 + (f / .3f))) / 2 + .5).toFloat()
            } else if (f < 0.35f) {
                scale = 1f
            } else {
                scale = 1f - (cos(PI * (1 + ((f - 0.35f) / 0.7f))) / 2 + .5).toFloat()
            }
            // Scale amplitude of 0.2, so the button grows between 1.0 and 1.2 times its size.
            val scaleScale = 1.2f - 1f
            val s = 1 + scale * scaleScale
            button.setScaleX(s)
            button.setScaleY(s)
        }
    }

    fun start() {
        button.getOnAddedToStage().add2(addedListener)
        ticker.onTick.add2(tickListener)
    }

    fun stop() {
        ticker.onTick.remove2(tickListener)
        button.setRotation(0f)
    }

    companion object
}

// The animator's calls in the tree's API: Control's onAddedToStage signal, Rect2's properties.

private fun ButtonControl.getOnAddedToStage() = onAddedToStage

private fun Rect2.setX(value: Float) {
    x = value
}

private fun Rect2.setY(value: Float) {
    y = value
}

private fun Rect2.setWidth(value: Float) {
    width = value
}

private fun Rect2.setHeight(value: Float) {
    height = value
}
