package yo.lib.mp.gl.landscape.core

/**
 * The land of a landscape view: the container that the landscape's picture and parts are drawn
 * in, scaled and panned by the view.
 */
class LandLandscape : LandscapePart("land") {
    init {
        name = "land"
    }
}
