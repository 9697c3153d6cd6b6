package yo.lib.mp.gl.landscape.core

/**
 * What a landscape host's changeDispatcher announces on a swap: the landscape taken out and the
 * one put in.
 */
class LandscapeSwap {
    var oldLandscape: Landscape? = null
    var newLandscape: Landscape? = null
}
