package app.units

import units.UnitLabelFormatter

/**
 * Units known for each aspect, and how the units of a group convert through the group's base unit.
 */
class AspectRegistry private constructor() {
    class Converter(private val factor: Double, private val offset: Double = 0.0) {
        fun toBase(value: Double): Double = (value - offset) / factor

        fun fromBase(value: Double): Double = value * factor + offset
    }

    private val conversions = HashMap<String, Map<String?, Any>>()
    private val aspects = HashMap<String, List<String>>()

    init {
        conversions["temperature"] = linkedMapOf("c" to "base", "f" to Converter(1.8, 32.0))
        conversions["speed"] = linkedMapOf("mps" to "base", "kph" to Converter(3.6), "mph" to Converter(1 / 0.44704))
        conversions["pressure"] = linkedMapOf(
            "mbar" to "base",
            "hpa" to Converter(1.0),
            "kpa" to Converter(0.1),
            "mm" to Converter(1 / 1.3332239),
            "in" to Converter(1 / 33.863886)
        )
        conversions["length"] = linkedMapOf(
            "m" to "base",
            "km" to Converter(0.001),
            "mile" to Converter(1 / 1609.344),
            "mm" to Converter(1000.0),
            "in" to Converter(1 / 0.0254)
        )
        aspects["temperature"] = listOf("c", "f")
        aspects["wind_speed"] = listOf("mps", "kph", "mph")
        aspects["pressure"] = listOf("mbar", "hpa", "kpa", "mm", "in")
        aspects["distance"] = listOf("m", "km", "mile")
        aspects["rain_rate"] = listOf("mm", "in")
    }

    /**
     * Groups that know the unit; "mm" and "in" stand for a length and for a pressure alike.
     */
    fun getGroupIds(unitId: String): List<String>? =
        conversions.filterValues { it.containsKey(unitId) }.keys.toList().ifEmpty { null }

    fun getConversions(groupId: String): Map<String?, Any>? = conversions[groupId]

    /**
     * The units that the aspect can be shown in, in order.
     */
    fun getUnits(aspectId: String): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        aspects[aspectId]?.forEach { result[it] = UnitLabelFormatter.format(it) }
        return result
    }

    companion object {
        private val instance = AspectRegistry()

        @JvmStatic
        fun getInstance(): AspectRegistry = instance
    }
}
