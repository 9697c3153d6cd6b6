package app.notification.leap

import app.units.Localizer
import i18n.Strings
import time.TimeUtils
import yo.app.R

/**
 * Builds the [TemperatureLeap] shown for a leap point: a [TemperatureRange] whose start is the
 * time and temperature tomorrow and whose end is the same time today (see the controller's
 * findTemperatureLeap). Warmer tomorrow reads as warming, colder as cooling.
 */
class TemperatureLeapBuilder {
    private var point: TemperatureRange? = null
    private var title = ""
    private var timeZone = 0f

    fun setPoint(point: TemperatureRange) {
        this.point = point
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setTimeZone(timeZone: Float) {
        this.timeZone = timeZone
    }

    fun build(): TemperatureLeap {
        val p = checkNotNull(point) { "point not set" }
        val tomorrow = p.minTemp
        val today = p.maxTemp
        val warming = tomorrow > today
        val headline = Strings.get(if (warming) "Sudden warming" else "Sudden cooling")
        val localTime = TimeUtils.gmtToLocal(p.startTime, timeZone)
        val hourText = TimeUtils.formatTime(localTime) ?: ""
        val tomorrowText = Localizer.formatAspectValue("temperature", tomorrow)
        val todayText = Localizer.formatAspectValue("temperature", today)
        val place = if (title.isEmpty()) "" else "$title, "
        val text = place + Strings.get("Tomorrow") + " " + tomorrowText + " (" + Strings.get("Today") + " " + todayText + ")"
        val icon = if (warming) R.drawable.temperature_leap_warming else R.drawable.temperature_leap_cooling
        val tint = if (warming) WARMING_TINT else COOLING_TINT
        return TemperatureLeap(headline, text, hourText, icon, tint, warming)
    }

    companion object {
        private const val WARMING_TINT = 0xFFFF7043.toInt()
        private const val COOLING_TINT = 0xFF42A5F5.toInt()
    }
}
