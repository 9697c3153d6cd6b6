package app.station

import yo.lib.mp.gl.landscape.parts.TappableMaterialPart

/**
 * The station's name board on the terminal front: a board of "light" material, so it glows at
 * night like the other boards, lit at the terminal's distance.
 */
class NameBoardPart(path: String, distance: Float) : TappableMaterialPart(path, distance) {
    init {
        material = "light"
    }
}
