/*
 * Shared light logic for several city parts: on attach and on any all or light change, it re-tints
 * the part for its distance, then shows its light layer only while the sky is dark.
 */
package app.landscape.city

import landscape2.ChangeFlags
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A city part whose lights ("light_mc") are on while the sky is dark.
 */
open class CityLightsPart(path: String) : LandscapePart(path) {
    init {
        distance = DISTANCE
    }

    private fun update() {
        val dob = dob ?: return
        setDistanceColorTransform(dob, DISTANCE)
        val light = container.getChildByNameOrNull("light_mc") ?: return
        val isDark = context.skyColors.isDark()
        light.isVisible = isDark
        // The lit layer gets the separate "light" tint at the same distance.
        if (isDark) setDistanceColorTransform(light, DISTANCE, "light")
    }

    override fun doAttach() {
        update()
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.lightChanged) update()
    }

    companion object {
        private const val DISTANCE = 2000f
    }
}
