package app.menu

import rs.lib.mp.pixi.RegionImage

/**
 * A rendered piece of text: its texture, the offset of the ink from the pen position (y from the
 * baseline, so mostly negative) and the advance width.
 */
open class GlyphMetrics {
    @JvmField
    var x = 0f
    @JvmField
    var y = 0f
    @JvmField
    var width = 0f
    @JvmField
    var texture: RegionImage? = null

    open fun release() {
        texture = null
    }
}
