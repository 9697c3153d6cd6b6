package app.forecast

import time.TimeUtils

/**
 * The time (GMT, ms) of one cell of a forecast time line; [WeatherIntervalPicker] reads the
 * cells' times to find the forecast interval each cell shows.
 */
class CellTime(@JvmField val time: Long) {
    override fun toString(): String = TimeUtils.formatTime(time) ?: "0"
}
