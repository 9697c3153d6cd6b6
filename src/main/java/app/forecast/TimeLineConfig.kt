package app.forecast

/**
 * The cells of a forecast time line, as [ForecastTimeLineConfigurator] lays them out: how many,
 * the hours between neighbours and the hour of the first stepped cell (for today the first cell
 * is "now", the last one midnight).
 */
class TimeLineConfig {
    var cellCount = 0

    /** Hours between two neighbouring cells. */
    var interval = 0

    /** Hour of the first stepped cell. */
    var startHour = 0

    val stepHours: Int
        get() = interval

    val firstHour: Int
        get() = startHour

    override fun toString(): String = "cellCount=$cellCount, interval=$interval, startHour=$startHour"
}
