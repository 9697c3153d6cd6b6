package app.landscape.control

import app.layout2.Control
import rs.lib.mp.pixi.ColorRect

/**
 * A see-through panel: a plain rectangle that fills the control, tinted and faded by the control's
 * own colour and alpha (set by the skin).
 */
open class TransparentControl : Control() {
    private val background = ColorRect()

    init {
        addChild(background)
    }

    override fun doLayout() {
        background.setSize(width, height)
    }
}
