package debug

import landscape2.LandscapeContext
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The top layer of a landscape, kept for debug overlays.
 */
class DebugLayer(context: LandscapeContext) : LandscapePart(null as String?) {
    init {
        name = "debug"
        this.context = context
    }
}
