package landlayer

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The view's layer above the land, for parts the view adds after attaching.
 */
class LandscapeLayer : LandscapePart("landscapeLayer") {
    init {
        name = "landscapeLayer"
    }
}
