package decor

import landscape2.ChangeFlags
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Stage
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.PI
import kotlin.math.sin

/**
 * An animated garland on a house: its lamps (the children of its display object) show while the
 * sky is dark and, while the landscape plays, change their brightness on the stage's ticker. One
 * cycle lasts [frameCount] ms at [speed] 1; a lamp's alpha runs between [alpha] and
 * 1 - [transparency]. [mode]: 1 lamps twinkle each at its own phase, 2 steady at full level,
 * 4 a bright wave runs along the lamps; other values alternate every other lamp.
 */
class GarlandPart(path: String) : LandscapePart(path) {
    var frameCount = 1000
    var alpha = 0.3f
    var transparency = 0f
    var mode = 1
    var speed = 1f
    private var phase = 0f
    private var tickerStage: Stage? = null
    private var offsets = FloatArray(0)

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            val stage = tickerStage ?: return
            advance(minOf(100L, stage.renderer.ticker.getDelta()))
        }
    }

    /**
     * Moves the animation on by [dt] ms and sets the lamps.
     */
    fun advance(dt: Long) {
        phase = (phase + dt * speed / frameCount.coerceAtLeast(1)) % 1f
        updateLamps()
    }

    /**
     * The alpha of lamp [index] of [count] at the current phase.
     */
    fun lampAlpha(index: Int, count: Int): Float {
        val low = alpha
        val high = 1f - transparency
        val k = when (mode) {
            1 -> {
                val offset = if (index < offsets.size) offsets[index] else 0f
                0.5f + 0.5f * sin(2 * PI * (phase + offset)).toFloat()
            }
            2 -> 1f
            4 -> {
                val d = ((index.toFloat() / count.coerceAtLeast(1) - phase) % 1f + 1f) % 1f
                if (d < 0.25f) 1f - d * 4f else 0f
            }
            else -> if ((index + (phase * 2).toInt()) % 2 == 0) 1f else 0f
        }
        return low + (high - low) * k
    }

    private fun updateLamps() {
        if (dob == null) return
        val lamps = container.children
        if (offsets.size != lamps.size) {
            offsets = FloatArray(lamps.size) { Math.random().toFloat() }
        }
        for (i in lamps.indices) {
            lamps[i].alpha = lampAlpha(i, lamps.size)
        }
    }

    private fun update() {
        val dob = dob ?: return
        val isDark = context.skyColors.isDark()
        dob.isVisible = isDark
        validateTicker()
        if (!isDark) return
        setDistanceColorTransform(dob, if (distance.isNaN()) 200f else distance, "light")
        updateLamps()
    }

    private fun validateTicker() {
        val stage = if (isAttached && isPlay() && dob?.isVisible == true) stage else null
        if (tickerStage === stage) return
        tickerStage?.renderer?.ticker?.onTick?.remove(tickListener)
        tickerStage = stage
        stage?.renderer?.ticker?.onTick?.add(tickListener)
    }

    override fun doAttach() {
        update()
    }

    override fun doDetach() {
        tickerStage?.renderer?.ticker?.onTick?.remove(tickListener)
        tickerStage = null
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.lightChanged) update()
    }

    override fun doPlay(play: Boolean) {
        validateTicker()
    }
}
