package app.sky

import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * The landscape of id "sky": no land of its own, only the view's sky.
 */
class EmptyLandscape : Landscape() {
    override fun doInit() {
        setView(LandscapeView(this))
    }
}
