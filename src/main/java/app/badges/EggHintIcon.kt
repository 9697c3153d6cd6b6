package app.badges

import kotlin.math.PI
import kotlin.math.sin
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureBitmap

/**
 * The glow over the egg badge that hints there are eggs to look for: while animating it pulses
 * (alpha between 0 and 1 every 1.5 seconds, on the stage renderer's ticker); otherwise it is hidden.
 */
class EggHintIcon(region: RegionImage?) {
    val icon = TextureBitmap(region)
    private var animating = false
    private var time = 0L
    private var tickStage: Stage? = null

    private val tickListener = EventListener<Event> {
        val stage = tickStage ?: return@EventListener
        time += minOf(100L, stage.renderer.ticker.getDelta())
        icon.alpha = 0.5f - 0.5f * kotlin.math.cos(2 * PI * time / 1500.0).toFloat()
    }

    init {
        icon.visible = false
    }

    fun isAnimating(): Boolean = animating

    fun setAnimating(value: Boolean) {
        if (animating == value) return
        animating = value
        icon.visible = value
        if (value) {
            val stage = icon.stage ?: run { animating = false; icon.visible = false; return }
            time = 0L
            tickStage = stage
            stage.renderer.ticker.onTick.add(tickListener)
        } else {
            tickStage?.renderer?.ticker?.onTick?.remove(tickListener)
            tickStage = null
        }
    }
}
