/*
 * Adds four lanterns bound to clips lantern1_mc through lantern4_mc.
 */
package app.village

import yo.lib.mp.gl.landscape.core.LandscapePart

class LanternGroup : LandscapePart() {

    companion object {
    }

    init {
        for (i in 1..4) {
            add(Lantern( "lantern${i}_mc"))
        }
    }
}
