/*
 * Draws a street lantern whose body is always tinted for distance 200, while its light clip shows,
 * and is tinted, only when the sky is dark. It refreshes on attach and on full or light changes.
 */
package app.village

import landscape2.ChangeFlags
import yo.lib.mp.gl.landscape.core.LandscapePart

class Lantern(name: String) : LandscapePart(name) {

    private fun update() {
        val isNight = context.skyColors.isDark()
        val ground = container.getChildByName("body_mc")
        val light = container.getChildByName("light_mc")
        setDistanceColorTransform(ground, 200f, "ground")
        light.isVisible = isNight
        if (!isNight) return
        setDistanceColorTransform(light, 200f, "light")
    }

    override fun doAttach() {
        update()
    }

    override fun doDetach() {
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.lightChanged) {
            update()
        }
    }
}
