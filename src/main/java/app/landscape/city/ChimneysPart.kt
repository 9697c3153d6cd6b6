/*
 * Ties the chimneys to the landscape context: on attach and on each all, light or weather change,
 * the part re-tints itself for its distance and shows or hides every chimney's smoke at once.
 */
package app.landscape.city

import landscape2.ChangeFlags
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The city's chimneys; each chimney's smoke ("smoke_mc") rises while the air is colder than
 * 10 degrees, and when the temperature is unknown.
 */
class ChimneysPart : LandscapePart("chimneys_mc") {
    init {
        distance = DISTANCE
    }

    private fun update() {
        val dob = dob ?: return
        setDistanceColorTransform(dob, DISTANCE)
        val temperature = context.getWeather().temperature.value
        // NaN stands for an unknown reading, so it smokes; 9.9 smokes, but exactly 10 does not.
        val smoking = temperature.isNaN() || temperature < SMOKE_TEMPERATURE
        for (chimney in container.children) {
            // Children that are not containers, or have no smoke child, are skipped.
            val smoke = (chimney as? DisplayObjectContainer)?.getChildByNameOrNull("smoke_mc") ?: continue
            smoke.isVisible = smoking
        }
    }

    override fun doAttach() {
        update()
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.lightChanged || delta.weatherChanged) update()
    }

    companion object {
        private const val DISTANCE = 2000f
        private const val SMOKE_TEMPERATURE = 10f
    }
}
