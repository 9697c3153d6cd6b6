package app.screen

import app.layout2.Control
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.ColorRect
import yo.app.MainActivity2

/**
 * The TV screen's tint bar: how strongly the landscape is dimmed, from 0 (not at all) to 1, shown
 * as a filled part of a bar. [changeEvent] tells each change of [value]; [reset] brings it back to
 * no tint. It stands at the top offset the screen gives it.
 */
class TintControl(win: MainActivity2) : Control() {
    val changeEvent = Signal()
    private val track = ColorRect()
    private val fill = ColorRect()
    private var barWidth = 0f

    var value = 0f
        set(v) {
            if (field == v) return
            field = v
            invalidate()
            changeEvent.dispatch(null)
        }

    init {
        track.setColor(0x404040)
        fill.setColor(0xffffff)
        addChild(track)
        addChild(fill)
    }

    fun setBarWidth(value: Float) {
        barWidth = value
        width = value
    }

    fun setTopOffset(value: Float) {
        y = value
    }

    fun reset() {
        value = 0f
    }

    override fun doLayout() {
        track.setSize(barWidth, height)
        fill.setSize(barWidth * value, height)
    }
}
