/*
 * Works out the hour layout of a forecast time line: the cell count, the first hour and the hours
 * between cells. Callers set the four fields and then call buildConfig, which reads them once. For
 * days other than today, cells are spread evenly over 24 hours. For today, the layout begins at
 * the earlier of nowHour and splitHour and steps back from hour 24.
 */
package app.forecast

import core.Logger
import app.bridge.BuildFlags

class ForecastTimeLineConfigurator {
    var today = false
    var maxCellCount = 2
    /**
     * Must be in 0..23, or the check in buildConfig fails.
     */
    var nowHour = 0
    @JvmField var splitHour = 12

    /**
     * Used when maxCellCount is below 2 outside strict builds: two cells starting at hour 24, so
     * hour 15 gives an interval of 9.
     */
    private fun createFallbackConfig(hour: Int): TimeLineConfig {
        val config = TimeLineConfig()
        config.cellCount = 2
        config.startHour = 24
        config.interval = 24 - hour
        return config
    }

    fun buildConfig(): TimeLineConfig {
        if (logEnabled) Logger.i(LOG_TAG, "configure: today=$today, maxCellCount=$maxCellCount, nowHour=$nowHour")
        val nowHour = this.nowHour
        check(nowHour in 0..23)
        if (this.maxCellCount < 2) {
            if (BuildFlags.isStrict) {
                throw IllegalStateException("Check failed.")
            } else {
                return createFallbackConfig(nowHour)
            }
        }
        if (!this.today) {
            // interval count must divide 24
            var cellCount = this.maxCellCount
            // Shrinks the count until the interval count divides 24, so maxCellCount 6 stops at 5
            // cells of 6 hours.
            while (24 % (cellCount - 1) != 0) cellCount--
            val config = TimeLineConfig()
            config.cellCount = cellCount
            config.interval = 24 / (config.cellCount - 1)
            config.startHour = 0
            return config
        }
        val startHour = minOf(nowHour, this.splitHour)
        var remainHoursCount = 24 - startHour
        val maxIntervalCount = this.maxCellCount - 1
        check(remainHoursCount > 0)
        check(maxIntervalCount > 0)
        var cellInterval = (remainHoursCount.toFloat() / maxIntervalCount).toInt()
        var cellCount = this.maxCellCount
        // Only entered when fewer hours remain than intervals. With start 22 and 5 cells, 2/4 and
        // 2/3 floor to 0, so the result is 3 cells of 1 hour.
        while (cellInterval < 1) {
            cellCount--
            var intervalCount = cellCount - 1
            check(intervalCount > 0)
            remainHoursCount = 24 - startHour
            cellInterval = (remainHoursCount.toFloat() / intervalCount).toInt()
        }
        var lastHour = 24
        var intervalCountAdjust = (cellCount - 2)
        var adjustDone = false
        // Steps cellCount-2 intervals back from 24 and widens the interval until the gap to
        // startHour fits. With start 5, 4 cells and interval 6, lastHour 12 leaves a gap of 7, so
        // interval 7 is tried and gives lastHour 10.
        while (!adjustDone && intervalCountAdjust > 0) {
            // step back from midnight towards the start hour
            check(intervalCountAdjust > 0)
            lastHour = 24
            cellCount = 0
            while (lastHour > startHour && cellCount < intervalCountAdjust) {
                lastHour -= cellInterval
                cellCount++
            }
            if (lastHour <= startHour) {
                // stepped past the start hour, undo the last step
                lastHour += cellInterval
                cellCount--
            }
            if (lastHour - startHour > cellInterval) {
                // gap still wider than the interval, widen the interval
                cellInterval++
                continue
            }
            // Counts the two end cells on top of the steps taken.
            cellCount += 2
            adjustDone = true
        }
        if (logEnabled) Logger.i(LOG_TAG, "configure: cellCount=$cellCount, forecastCellInterval=$cellInterval")
        val config = TimeLineConfig()
        config.cellCount = cellCount
        config.interval = cellInterval
        config.startHour = lastHour
        return config
    }

    companion object {
        private const val LOG_TAG = "ForecastTimeLineConfigurator"
        private var logEnabled = false
    }
}
