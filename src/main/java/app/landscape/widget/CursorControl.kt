package app.landscape.widget

import app.layout2.Control
import yo.lib.mp.gl.landscape.core.LandscapeHost

/**
 * The layer over a landscape host that takes the touches meant for the landscape (the cursor
 * that points into the landscape). A passive layer lets every touch through.
 */
open class CursorControl(val landscapeHost: LandscapeHost) : Control() {
    @JvmField
    var isPassive = false

    init {
        name = "cursor"
    }

    override fun hitTest(x: Float, y: Float): Boolean = !isPassive && super.hitTest(x, y)
}
