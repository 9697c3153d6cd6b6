/*
 * Decimal places, keyed by aspect id and then by unit id, are filled once in init and read by
 * getPrecision. For example, ("pressure", "in") gives 2 and ("pressure", "hpa") gives 0, while
 * ("pressure_trend", "hpa") gives 1. So a pressure trend shows a decimal where plain pressure in
 * the same unit does not.
 */
package app.units

class UnitPrecisions {
    private val precisions:MutableMap<String, MutableMap<String, Precision>> = HashMap()

   init {
     // Listing "km" and "mile" as 0 gives the same result as leaving them out, since any unlisted
     // unit falls back to 0.
     val distanceMap: MutableMap<String, Precision> = HashMap()
     distanceMap.put("km", Precision(0))
     distanceMap.put("mile", Precision(0))
     precisions.put("distance", distanceMap)

     val pressureMap: MutableMap<String, Precision> = java.util.HashMap();
     pressureMap.put("kpa", Precision(1))
     pressureMap.put("in", Precision(2));
     precisions.put("pressure", pressureMap);

     val pressureTrendMap: MutableMap<String, Precision> = java.util.HashMap();
     pressureTrendMap.put("in", Precision(2));
     pressureTrendMap.put("kpa", Precision(1));
     pressureTrendMap.put("hpa", Precision(1));
     pressureTrendMap.put("mm", Precision(1));
     precisions.put("pressure_trend", pressureTrendMap);

     val rainRateMap: MutableMap<String, Precision> = java.util.HashMap();
     rainRateMap.put("mm", Precision(1));
     rainRateMap.put("in", Precision(2));
     precisions.put("rain_rate", rainRateMap);
  }

    /**
     * Number of digits after the decimal point for the unit of an aspect, 0 if unknown.
     */
    fun getPrecision(aspectId: String, unitId: String): Int {
        val unitPrecisions = precisions.get(aspectId) ?: return 0
        val precision = unitPrecisions.get(unitId)?: return 0
        // A stored index of -1 is also read as 0 decimals.
        return (if (precision.index != -1) precision.index else 0)
    }
}
