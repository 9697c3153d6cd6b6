package skyview

import landscape2.LandscapeContext

/**
 * The sky a landscape view builds for itself: gradient, sun and moon, stars and weather layers.
 */
open class ClassicSky(context: LandscapeContext) : Sky(context)
