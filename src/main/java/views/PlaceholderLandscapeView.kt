package views

import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * The view a landscape shows while its real views load: the landscape's default view info with
 * no content of its own.
 */
class PlaceholderLandscapeView(landscape: Landscape) : LandscapeView(landscape)
