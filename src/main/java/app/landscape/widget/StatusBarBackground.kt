package app.landscape.widget

import rs.lib.mp.pixi.ColorRect

/**
 * A strip behind the system status bar that keeps its icons readable over a bright sky: opaque
 * at the top, fading out at the bottom; its colour comes from the colour transform.
 */
class StatusBarBackground : ColorRect() {
    init {
        name = "status_bar_background"
        setVertexColorArgb(0, 0x99ffffff.toInt())
        setVertexColorArgb(1, 0x99ffffff.toInt())
        setVertexColorArgb(2, 0)
        setVertexColorArgb(3, 0)
    }

    fun setPixelSize(width: Int, height: Int) {
        setSize(width.toFloat(), height.toFloat())
    }
}
