/*
 * Picks the weather interval shown for one time-line cell by asking weatherIntervalsProvider,
 * which must be assigned first, for intervals in a window around the cell.
 */
package app.forecast

import yo.lib.mp.model.weather.Cwf
import yo.lib.mp.model.weather.WeatherInterval
import time.TimeUtils

class WeatherIntervalPicker {
    lateinit var weatherIntervalsProvider: (fromTime: Long, toTime: Long) -> List<WeatherInterval>

    fun pickIntervalForCell(cells: List<CellTime>, index: Int): WeatherInterval? {
        var cellTime = cells[index].time
        if (TimeUtils.getSecond(cellTime) == 59) {
            // move past the 59th second
            cellTime += 1000L
        }
        // The window runs from halfway to the previous cell to halfway to the next. The first cell
        // starts at its own time and the last extends one hour, so cells at 12:00, 15:00 and 18:00
        // give index 1 the range 13:30 to 16:30.
        val fromTime = if (index == 0) {
            cellTime
        } else {
            val prevCellTime = cells[index - 1].time
            cellTime - (cellTime - prevCellTime) / 2
        }
        val toTime = cellTime + if (index == cells.size - 1) {
            3600000L
        } else {
            val nextCellTime = cells[index + 1].time
            (nextCellTime - cellTime) / 2
        }
        val intervals = weatherIntervalsProvider(
            fromTime, toTime
        )
        return if (intervals.isEmpty()) {
            null
        } else {
            Cwf.pickWeatherIntervalByPriorityAndIntensity(intervals)
        }
    }
}
