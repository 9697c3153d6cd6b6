package weather

/**
 * One cell of the radar's weather row: the icon drawn for its span of the time line (0 when the
 * forecast has nothing for it) and whether the span holds the current moment.
 */
class WeatherCell(var icon: Int = 0, var isNow: Boolean = false) {
    /** Hidden cells keep their slot in the row. */
    var visible: Boolean = true

    val iconRes: Int
        get() = icon

    /** The current moment's cell is marked in debug builds. */
    val highlighted: Boolean
        get() = isNow

    val isBlank: Boolean
        get() = icon == 0

    fun isEmpty(): Boolean = isBlank

    override fun toString(): String = "WeatherCell(icon=$icon, isNow=$isNow)"
}
