package app.ocean

import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook

/**
 * The open ocean: a low strip of shore from the landscape's season book under a wide sky; the
 * water itself is drawn from the manifest's water settings by the view's layers.
 */
class OceanLandscape : Landscape() {
    override fun doInit() {
        val view = LandscapeView(this)
        view.setMinDistance(1f)
        view.setMaxDistance(5000f)
        setView(view)

        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        seasonBook.useAppdataLandscape(this, 0)
        view.landscapeDisplay.add(seasonBook)
    }
}
