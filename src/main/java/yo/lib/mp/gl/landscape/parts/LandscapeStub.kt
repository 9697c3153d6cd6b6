package yo.lib.mp.gl.landscape.parts

import rs.lib.mp.pixi.ColorRect
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * Plain ground-coloured cover over the land of a [LandscapeView] while its season art loads; the
 * season book places and sizes it, and fades the art in over it.
 */
class LandscapeStub(view: LandscapeView) : ColorRect() {
    init {
        name = "landscapeStub"
        setColor(GROUND_COLOR)
    }

    companion object {
        private const val GROUND_COLOR = 0x4f6b3a
    }
}
