package units

/**
 * Short names of the units, as shown after a value.
 */
object UnitLabelFormatter {
    private val labels = mapOf(
        "c" to "°C",
        "f" to "°F",
        "mps" to "m/s",
        "kph" to "km/h",
        "mph" to "mph",
        "mbar" to "mbar",
        "hpa" to "hPa",
        "kpa" to "kPa",
        "mm" to "mm",
        "in" to "\"",
        "m" to "m",
        "km" to "km",
        "mile" to "mi"
    )

    @JvmStatic
    fun format(unitId: String): String = labels[unitId] ?: unitId
}
