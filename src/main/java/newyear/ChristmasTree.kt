package newyear

import landscape2.ChangeFlags
import java.util.Calendar
import java.util.TimeZone
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The New Year tree of a scene: its display object shows only in the New Year season (from
 * December 20 to January 14, local date) and is lit like the landscape at [distance].
 */
class ChristmasTree(distance: Float, path: String, anchor: String?) : LandscapePart(path, anchor) {
    init {
        this.distance = distance
    }

    override fun doAttach() {
        update()
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.dayChanged) {
            update()
        } else if (delta.lightChanged) {
            updateLight()
        }
    }

    private fun update() {
        val dob = dob ?: return
        dob.isVisible = isNewYearSeason(context.momentModel.moment.getLocalTime())
        updateLight()
    }

    private fun updateLight() {
        val dob = dob ?: return
        if (!dob.isVisible) return
        setDistanceColorTransform(dob, distance)
    }

    companion object {
        /**
         * Whether the local time [localTime] (ms, read in UTC) falls in the New Year season.
         */
        fun isNewYearSeason(localTime: Long): Boolean {
            val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            c.timeInMillis = localTime
            val day = c.get(Calendar.DAY_OF_MONTH)
            return when (c.get(Calendar.MONTH)) {
                Calendar.DECEMBER -> day >= 20
                Calendar.JANUARY -> day <= 14
                else -> false
            }
        }
    }
}
