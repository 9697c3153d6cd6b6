/*
 * Loads current and forecast weather for a location as two parallel tasks and publishes progress,
 * error or success through stateEvent. Separately, getCells rebuilds a strip of weather cells. The
 * cell count comes from the screen size, the strip is split into equal fractions of 0..1, and each
 * fraction is mapped to a time span through ranges built from consecutive radar frames. Each cell
 * shows the icon of the forecast interval with the highest precipitation priority in its span, and
 * the cell holding the current frame may show current weather instead. location must be set before
 * loadWeather or getCells, and timeRanges must hold a current frame before getCells.
 */
package evlarex

import system.AppHolder
import core.Logger
import display.DensityUtils
import math.FloatRounding
import math.IntMath
import weather.WeatherCell
import app.bridge.BuildFlags
import app.bridge.ErrorReporter
import loading.LoadStatus
import app.device.DeviceUtils
import app.device.DimensionUtils
import app.radar.RadarFrame
import app.widget2.IconSetStyler
import time.TimeRange
import time.TimeRangeGroup
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.task.TaskBase
import yo.app.R
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.weather.CurrentWeather
import yo.lib.mp.model.location.weather.ForecastWeather
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.Cwf
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.radar.view.EvlaRexBar

class EvlaRexController {

    lateinit var location: Location
    var hasActionButton = false

    private var disposed = false
    /**
     * Non-null only while a load runs; loadWeather refuses to start while it is set, and
     * handleLoadResult and cancelLoad reset it.
     */
    private var loadTask: TaskBase? = null
    /**
     * Starts at DEFAULT; loadWeather sets PROGRESS, and handleLoadResult sets ERROR or SUCCESS.
     */
    val stateEvent = ValueEvent(LoadStatus.DEFAULT)
    /**
     * Radar frames in the order they appear along the strip; prepareCellsData needs at least one
     * of them to have isNow set.
     */
    var timeRanges: List<RadarFrame> = emptyList()

    /**
     * Replaced as a whole at the end of each complete prepareCellsData pass; an early return from
     * that pass leaves the previous list in place.
     */
    private var cells: ArrayList<WeatherCell> = ArrayList()
    private val iconPicker = WeatherIconPicker()

    /**
     * Size and gap of one cell along the strip; step is the distance from one cell's start to the
     * next, and computeCellCount divides the available height by it.
     */
    private class CellLayout(val cellSize: Float, val spacing: Float) {
        val step: Float
            get() = cellSize + spacing
    }

    /**
     * For n frames, returns n - 1 ranges between neighbouring frames, each taking an equal share
     * of 0..1; with 5 frames the ranges are 0-0.25, 0.25-0.5, 0.5-0.75 and 0.75-1.
     */
    private fun buildTimeRanges(list: List<RadarFrame>): List<TimeRange> {
        val result = ArrayList<TimeRange>()
        val rangeWidth = 1.0f / (list.size - 1)
        for (i in 0..list.size - 2) {
            val range = TimeRange()
            range.from = list[i]
            range.to = list[i + 1]
            range.start = i * rangeWidth
            range.end = range.start + rangeWidth
            result.add(range)
        }
        return result
    }

    /**
     * The finish signal is cleared before cancelling, so the listener added in loadWeather does
     * not call handleLoadResult for this task; nulling the field lets loadWeather start a new
     * load.
     */
    private fun cancelLoad() {
        val task = loadTask
        if (task != null) {
            task.onFinishSignal.clear2()
            task.cancel()
            loadTask = null
        }
    }

    /**
     * Returned list will be null if no range overlaps for specified cell.
     */
    private fun collectRanges(cellStart: Float, cellEnd: Float, ranges: List<TimeRange>): TimeRangeGroup? {
        // The group is created only on the first overlap, so a slice that touches no range yields
        // null; matching ranges keep their input order.
        var collectedRanges: TimeRangeGroup? = null
        val len = ranges.size
        for (i in 0 until len) {
            val range = ranges[i]
            if (range.overlaps(cellStart, cellEnd)) {
                var r = collectedRanges
                if (r == null) {
                    r = TimeRangeGroup()
                    collectedRanges = r
                }
                r.add(range)
            }
        }
        return collectedRanges
    }

    /**
     * Floor of the available height over the step; for example, 1000 px with a 36 px step gives 27
     * cells.
     */
    private fun computeCellCount(): Int {
        val layout = computeCellLayout()
        val availableHeight = getAvailableHeight()
        return FloatRounding.floorToInt(availableHeight / layout.step)
    }

    /**
     * Width comes first: cells aim for 35 dp, but when 10 or fewer would fit, the width is split
     * into exactly 10. Otherwise the fractional leftover is spread over the whole cells; for
     * example, 441 px over a 35 px ideal is 12.6, so 12 cells of 35 * (1 + 0.6 / 12) = 36.75 px
     * fill 441 px exactly. Without an action button, this width-based layout with no spacing is
     * the result.
     */
    private fun computeCellLayout(): CellLayout {
        val context = AppHolder.get().context
        val availableWidth = getAvailableWidth()
        val idealCellWidth = DimensionUtils.dpToPx(context, 35f)
        val idealCellCount = availableWidth / idealCellWidth
        var cellWidth: Float
        if (idealCellCount <= 10) {
            cellWidth = availableWidth / 10f
        } else {
            val wholeCellCount = idealCellCount.toInt()
            val remainingWidthRatio = (idealCellCount - wholeCellCount) / wholeCellCount.toFloat()
            cellWidth = idealCellWidth + remainingWidthRatio * idealCellWidth
        }
        val cellLayout = CellLayout(cellWidth, 0f)
        if (!hasActionButton) {
            return cellLayout
        }
        // With an action button, cells are sized against the height using a 30 dp cell; if 10 or
        // fewer of those fit, the width-based layout is kept.
        val cellHeightAsMaxAvailable = DimensionUtils.dpToPx(context, 30f)
        val availableHeight = getAvailableHeight()
        val cellCount = availableHeight / cellHeightAsMaxAvailable
        if (cellCount <= 10) {
            return cellLayout
        }
        // This is the spacing that makes exactly 10 cells fill the height, and it is used when it
        // is at most 30% of the cell; for example, a 360 px height with 30 px cells gives 6 px
        // gaps (0.2 of the cell) and a 36 px step.
        val idealSpacing = availableHeight - cellHeightAsMaxAvailable * 10
        val spacingToCellRatio = idealSpacing / 10
        if (spacingToCellRatio / cellHeightAsMaxAvailable <= 0.3f) {
            return CellLayout(cellHeightAsMaxAvailable, spacingToCellRatio)
        }
        // Otherwise gaps start at 20% of the cell, and the space left after as many whole items as
        // fit is shared among them. For example, 500 px with 30 px cells gives 36 px items that
        // fit 13 times, leaving 32 px, so gaps become about 8.46 px and 13 steps fill 500 px.
        val spacing = 0.2f * cellHeightAsMaxAvailable
        val itemHeight = cellHeightAsMaxAvailable + spacing
        val cellCountByItemHeight = (availableHeight / itemHeight).toInt()
        val totalAvailableSpacing = availableHeight - itemHeight * cellCountByItemHeight
        cellWidth = cellHeightAsMaxAvailable
        return CellLayout(cellWidth, spacing + totalAvailableSpacing / cellCountByItemHeight)
    }

    private fun getAvailableWidth(): Float {
        val context = AppHolder.get().context
        val screenSize = DensityUtils.getScreenSize(context)
        // Taking the shorter screen side gives the same width in either orientation.
        var availableWidth = IntMath.min(screenSize[0], screenSize[1]).toFloat()
        val mainFrameMargin = DimensionUtils.dpToPx(context, 9.5f)
        val weatherCellPadding = DimensionUtils.dpToPx(context, 16f)
        // Frame margin and cell padding are removed on both sides, 51 dp in total.
        availableWidth -= 2 * (mainFrameMargin + weatherCellPadding)
        return availableWidth
    }

    private fun getAvailableHeight(): Float {
        val context = AppHolder.get().context
        val screenSize = DensityUtils.getScreenSize(context)
        // Starts from the first screen-size component; the navigation bar, the action button and
        // the margins on both sides are then subtracted.
        var availableHeight = screenSize[0].toFloat()
        // navigation bar location 2 takes space from the available height
        if (DeviceUtils.getNavigationBarLocation(context) == 2) {
            availableHeight -= DeviceUtils.getNavigationBarHeight(context)
        }
        val actionButtonLeftMargin =
            context.resources.getDimensionPixelSize(R.dimen.action_button_left_margin).toFloat()
        val actionButtonSize = DimensionUtils.dpToPx(context, 48f)
        val mainFrameMargin = DimensionUtils.dpToPx(context, 9.5f)
        val weatherCellPadding = DimensionUtils.dpToPx(context, 16f)
        // The action button's size and left margin are subtracted only when the button is shown.
        if (hasActionButton) {
            availableHeight = availableHeight - actionButtonLeftMargin - actionButtonSize
        }
        availableHeight -= 2 * (mainFrameMargin + weatherCellPadding)
        return availableHeight
    }

    private fun handleLoadResult(task: TaskBase) {
        val success = task.isSuccess
        Logger.debug("YoRadar::EvlaRexController", "weather load finished: success=" + success)
        // Cleared first, so loadWeather can be called again after either outcome.
        loadTask = null
        // Failure is published before the disposed check, so only the success path depends on
        // disposed.
        if (!success) {
            stateEvent.value = LoadStatus.ERROR
            return
        }
        if (disposed) { // result is ignored once the controller is disposed
            return
        }
        stateEvent.value = LoadStatus.SUCCESS
    }

    /**
     * Picks an interval with worst precipitation
     */
    private fun pickWorstInterval(list: List<WeatherInterval?>): WeatherInterval? {
        // Seeds with the first element and replaces it only on a strictly higher precipitation
        // priority, so ties keep the earliest interval. An empty list gives null, and a null
        // element throws.
        var pickedInterval: WeatherInterval? = if (list.isNotEmpty()) list[0] else null
        if (list.isNotEmpty()) {
            for (item in list) {
                val interval = item ?: error("Required value was null.")
                val intervalMode = interval.weather.sky.precipitation.mode
                val intervalPriority = Cwf.getPrecipPriority(intervalMode)
                val pickedMode = pickedInterval!!.weather.sky.precipitation.mode
                if (intervalPriority > Cwf.getPrecipPriority(pickedMode)) {
                    pickedInterval = interval
                }
            }
        }
        return pickedInterval
    }

    private fun getWeatherIcon(weather: MomentWeather): Int {
        // The resource id is the icon set's default value plus the picker's result; one resulting
        // id is then mapped to another drawable.
        var icon = IconSetStyler.getDefaultValue() + iconPicker.pickForDayTime(weather, false)
        if (icon == R.drawable.weather_icons_color_large_15) {
            icon = R.drawable.weather_icons_large_15
        }
        return icon
    }

    private fun prepareCellsData() {
        // Preconditions: timeRanges is non-empty and contains a frame with isNow set; otherwise
        // check or checkNotNull throws.
        check(timeRanges.isNotEmpty()) // time ranges are empty
        val startTime = System.currentTimeMillis()
        val cellCount = computeCellCount()
        val cells = ArrayList<WeatherCell>(cellCount)
        // Each cell takes an equal fraction of 0..1; for example, 25 cells give 0.04 each.
        val cellWidthRatio = 1.0f / cellCount
        var now: RadarFrame? = null
        for (range in timeRanges) {
            if (range.isNow) {
                now = range
                break
            }
        }
        checkNotNull(now)
        val weather = location.weather
        val currentWeather: CurrentWeather = weather.current
        val forecastWeather: ForecastWeather = weather.forecast
        val allRanges = buildTimeRanges(timeRanges)
        val params = "cellCount=" + cellCount + ", iconWidth=" + cellWidthRatio + ", timeRanges=" + allRanges.size
        Logger.debug("YoRadar::EvlaRexController", "prepareEvlaRexData: $params")

        for (i in 0 until cellCount) {
            val cellStart = i * cellWidthRatio
            var cellEnd = cellStart + cellWidthRatio
            // Summing fractions can leave the last end slightly off 1, so it is pinned to 1 to
            // cover the end of the strip.
            if (i == cellCount - 1 && cellEnd != 1f) {
                Logger.debug("YoRadar::EvlaRexController", "prepareEvlaRexData: setting cellEnd to 1.0 instead of $cellEnd")
                cellEnd = 1f
            }
            // Each slice must overlap at least one range, otherwise checkNotNull throws. For
            // example, with 25 cells and 5 frames, cell 3 covers 0.12-0.16 and overlaps only the
            // 0-0.25 range.
            val ranges = collectRanges(cellStart, cellEnd, allRanges)
            checkNotNull(ranges)
            // The group turns the slice edges into timestamps; -1 marks an edge it cannot place.
            val fromTime = ranges.timeAt(cellStart)
            val toTime = ranges.timeAt(cellEnd)
            if (fromTime == -1L || toTime == -1L) {
                // Strict builds throw here; otherwise the pass stops and cells keeps its previous
                // value.
                if (BuildFlags.strictChecks) {
                    error("Range sequences does NOT contain value")
                }
                return
            }
            // This is the cell whose span holds the current frame's timestamp, with the start
            // inclusive and the end exclusive.
            val isNow = fromTime <= now.getTimestamp() && now.getTimestamp() < toTime
            val forecastIntervals = forecastWeather.findForecastIntervals(fromTime, toTime)
                ?: error("Required value was null.")
            val pickedInterval = pickWorstInterval(forecastIntervals)
            // With no forecast interval in the span, the cell keeps icon 0.
            var cell: WeatherCell = WeatherCell(icon = 0)
            if (pickedInterval != null) {
                val weather = pickedInterval.weather
                cell = WeatherCell(icon = getWeatherIcon(weather))
            }
            cell.isNow = isNow
            if (isNow) {
                val currentWeatherOffline = currentWeather.weather
                // Current weather wins only when it has data and its precipitation priority is at
                // least the forecast's, or when the forecast has no mode. A null current mode
                // leaves the forecast icon in place.
                var isCurrentMoreRelevantBytType = currentWeatherOffline.have
                if (isCurrentMoreRelevantBytType) {
                    val currentMode = currentWeatherOffline.sky.precipitation.mode
                    val forecastMode = pickedInterval?.weather?.sky?.precipitation?.mode
                    isCurrentMoreRelevantBytType = currentMode != null && forecastMode == null
                            || currentMode != null && Cwf.getPrecipPriority(forecastMode) <= Cwf.getPrecipPriority(currentMode)
                    // Null modes are reported with the weather attached as an extra, but they do
                    // not stop the pass.
                    if (currentMode == null) {
                        val e = IllegalStateException("Current precip mode is null")
                        val extras = ErrorReporter
                        extras.setExtra("currentWeather", currentWeather.toString())
                        extras.report(e)
                    }
                    if (pickedInterval != null && forecastMode == null) {
                        val e = IllegalStateException("Forecast precip mode is null")
                        val extras = ErrorReporter
                        extras.setExtra("forecastInterval", pickedInterval.toString())
                        extras.report(e)
                    }
                }
                if (isCurrentMoreRelevantBytType) {
                    cell.icon = getWeatherIcon(currentWeatherOffline)
                }
            }
            cells.add(cell)

        }

        if (BuildFlags.verboseLogs) {
            val nonEmpty = cells.find { !it.isEmpty() } != null
            Logger.info("YoRadar::EvlaRexController", "prepareEvlaRexData: nonEmpty=$nonEmpty")
        }

        // Published only after every cell has been built.
        this.cells = cells
        val elapsedTime = System.currentTimeMillis() - startTime
        Logger.info("YoRadar::EvlaRexController", "prepareEvlaRexData: finished in $elapsedTime ms")
    }

    /**
     * Cancels any running load and empties stateEvent.
     */
    fun dispose() {
        cancelLoad()
        stateEvent.clear()
    }

    /**
     * Rebuilds the cells on every call, so screen size, location weather and timeRanges are read
     * fresh each time.
     */
    fun getCells(): List<WeatherCell> {
        prepareCellsData()

        return cells
    }

    fun loadWeather() {
        Logger.debug("YoRadar::EvlaRexController", "loadWeather: %s", location.id)

        // Only one load may run at a time; a second call while a load runs throws.
        if (loadTask != null) {
            error("Check failed.")
        }
        stateEvent.value = LoadStatus.PROGRESS

        val currentW = location.weather.current
        val forecastW = location.weather.forecast

        // Providers are set and applied to the location before the requests are created from it.
        currentW.mainProviderId = "rallelix-nowcasting"
        forecastW.mainProviderId = "rallelix"

        location.apply()

        // Both requests run as parallel children of one group, and the group's finish triggers
        // handleLoadResult.
        val group = TaskBase()
        val currentRequest: WeatherRequest = currentW.createRequest()
        group.add(WeatherLoadTask(currentRequest), true, "parallel")

        val forecastRequest: WeatherRequest = forecastW.createRequest()
        group.add(WeatherLoadTask(forecastRequest), true, "parallel")

        group.onFinishSignal.add2(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                handleLoadResult(group)
            }
        })
        // Set before start, so a group that finishes during start still has its reference cleared
        // by handleLoadResult.
        loadTask = group
        group.start()
    }

    /**
     * The computed cell size becomes the bar's cell height; both values are truncated to whole
     * pixels.
     */
    fun applyLayout(evlaRexBar: EvlaRexBar) {
        val layout = computeCellLayout()
        evlaRexBar.cellHeight = layout.cellSize.toInt()
        evlaRexBar.cellSpacing = layout.spacing.toInt()
    }
}
