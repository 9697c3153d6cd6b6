package app.landscape.widget

import rs.lib.mp.pixi.ColorRect

/**
 * A shade over the top of the landscape, dark at the top edge and clear at the bottom, so the
 * texts above the sky stay readable.
 */
class TopCover : ColorRect() {
    init {
        setVertexColorArgb(0, 0x66000000)
        setVertexColorArgb(1, 0x66000000)
        setVertexColorArgb(2, 0)
        setVertexColorArgb(3, 0)
    }
}
