package app.ocean

import java.io.File
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook

/**
 * The open ocean: a low strip of shore from the landscape's season book under a wide sky, with the
 * ocean's life (boats, icebergs, ducks and fish) on it; the water itself is drawn from the
 * manifest's water settings by the view's layers.
 */
class OceanLandscape : Landscape() {
    /** The sound that a sinking boat plays, when the landscape's files hold it. */
    val soundFile: File?
        get() = localPath?.let { File(it, SINKING_SOUND) }?.takeIf { it.exists() }

    override fun doInit() {
        val view = LandscapeView(this)
        view.setMinDistance(1f)
        view.setMaxDistance(5000f)
        setView(view)

        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        seasonBook.useAppdataLandscape(this, 0)
        view.landscapeDisplay.add(seasonBook)
        seasonBook.add(OceanLife())
    }

    companion object {
        private const val SINKING_SOUND = "sinking.ogg"
    }
}
