package astro

import yo.lib.mp.model.location.EarthPosition
import yo.lib.mp.model.location.moment.MomentDay
import yo.lib.mp.model.location.moment.SunMoonStateComputer

/**
 * When a day gets light and dark for people: dawn and dusk are the GMT times at which the sun
 * crosses 6 degrees below the horizon (civil twilight), upwards and downwards. A day without such
 * a crossing (polar day or night) keeps -1 there.
 */
class HumanDarkTime(val dawn: Long, val dusk: Long) {

    val isPolar: Boolean
        get() = dawn == -1L || dusk == -1L

    companion object {
        const val DARK_ELEVATION = -6.0
        private const val STEP_MS = 10 * 60 * 1000L
        private const val DAY_MS = 24 * 60 * 60 * 1000L

        /**
         * Scans the 24 hours from [dayStartGmt] in ten-minute steps at [position].
         */
        fun compute(dayStartGmt: Long, position: EarthPosition): HumanDarkTime {
            val computer = SunMoonStateComputer()
            var dawn = -1L
            var dusk = -1L
            computer.time = dayStartGmt
            var wasDark = computer.compute(position).elevation < DARK_ELEVATION
            var t = dayStartGmt + STEP_MS
            while (t <= dayStartGmt + DAY_MS) {
                computer.time = t
                val isDark = computer.compute(position).elevation < DARK_ELEVATION
                if (wasDark && !isDark && dawn == -1L) dawn = t
                if (!wasDark && isDark && dusk == -1L) dusk = t
                wasDark = isDark
                t += STEP_MS
            }
            return HumanDarkTime(dawn, dusk)
        }
    }
}

/**
 * When the day gets light and dark for people at the moment model's location; null while the
 * location has no info.
 */
val MomentDay.sunHumanDarkTime: HumanDarkTime?
    get() {
        val info = model.location.getInfo() ?: return null
        val offset = model.moment.getLocalTime() - model.moment.getGmt()
        return HumanDarkTime.compute(date - offset, info.earthPosition)
    }
