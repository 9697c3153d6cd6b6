package rs.lib.mp.gl.ui

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import kotlin.math.PI
import kotlin.math.sin

/**
 * A control's skin that can be highlighted: while the highlight is on, the skin's alpha pulses
 * between its own alpha and full once a second (following the stage renderer's ticker), to draw
 * the eye to the control. Off, the skin keeps its own alpha.
 */
class AlphaSkin(val content: DisplayObject? = null) : DisplayObjectContainer() {
    private var highlighted = false
    private var baseAlpha = 1f
    private var time = 0L
    private var tickStage: Stage? = null

    private val tickListener = EventListener<Event> {
        val stage = tickStage ?: return@EventListener
        time += minOf(100L, stage.renderer.ticker.getDelta())
        val k = (0.5f + 0.5f * sin(2 * PI * time / 1000.0).toFloat())
        alpha = baseAlpha + (1f - baseAlpha) * k
    }

    init {
        if (content != null) addChild(content)
    }

    fun isHighlighted(): Boolean = highlighted

    fun startHighlight() {
        if (highlighted) return
        highlighted = true
        baseAlpha = alpha
        time = 0L
        attachTicker()
    }

    fun stopHighlight() {
        if (!highlighted) return
        highlighted = false
        detachTicker()
        alpha = baseAlpha
    }

    private fun attachTicker() {
        val stage = stage ?: return
        tickStage = stage
        stage.renderer.ticker.onTick.add(tickListener)
    }

    private fun detachTicker() {
        tickStage?.renderer?.ticker?.onTick?.remove(tickListener)
        tickStage = null
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (highlighted) attachTicker()
    }

    override fun doStageRemoved() {
        detachTicker()
        super.doStageRemoved()
    }
}
