package app.label

import yo.lib.mp.gl.landscape.core.LandscapeHost

/**
 * The labels shown over a landscape host: the wallpaper's screen attaches it to its host, and the
 * labels follow the landscape the host shows.
 */
class LabelController {
    var host: LandscapeHost? = null
        private set

    fun attachTo(host: LandscapeHost) {
        this.host = host
    }
}
