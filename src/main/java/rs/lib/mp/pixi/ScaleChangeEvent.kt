/*
 * Immutable event named RsScaleChangeEvent that carries a scale change with its center point and
 * direction, tied to the PixiEvent it came from and read back through getters.
 */
package rs.lib.mp.pixi

import rs.lib.mp.event.Event

class ScaleChangeEvent(private val sourceEvent: PixiEvent, private val scale: Float, private val centerX: Float, private val centerY: Float, private val direction: Int) : Event("RsScaleChangeEvent") {
    fun getDirection(): Int {
        return direction
    }

    fun getScale(): Float {
        return scale
    }

    fun getCenterY(): Float {
        return centerY
    }

    fun getSourceEvent(): PixiEvent {
        return sourceEvent
    }
}
