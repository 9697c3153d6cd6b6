package app.units

/**
 * Converts a value between two unit ids through each group's base unit. For each group that the
 * source unit belongs to, it takes that group's conversion map, converts into the base and then
 * out to the target. It returns the first result that is not NaN, or NaN if no group succeeds.
 */
object TemperatureConverter {
  fun convert(from: String, to: String, value: Float): Float {
    if (value.isNaN()) {
      return Float.NaN
    }

    // An unknown source unit throws instead of returning NaN.
    val groups = AspectRegistry.getInstance().getGroupIds(from) ?: throw RuntimeException ("groups is null, from=$from, to=$to")

    var result = Float.NaN
    for (groupId in groups) {
      // Groups with no conversion map are skipped.
      val steps = AspectRegistry.getInstance().getConversions(groupId) ?: continue
      result = convertStep(steps, from, to, value)
      // Stops at the first group whose conversion succeeds.
      if (!result.isNaN()) break
    }
    return result
  }

  /**
   * Map values are either the string "base", meaning the unit is the base and needs no step, or a
   * Converter. A missing entry for either unit gives NaN, which makes the caller try the next
   * group.
   */
  private fun convertStep(map: Map<String?, Any>, from: String, to: String, value: Float): Float {
    var fromCoef = map[from] ?: return Float.NaN

    var value = value
    if (fromCoef !is String || "base" != fromCoef) {
      fromCoef = fromCoef as AspectRegistry.Converter
      value = fromCoef.toBase(value.toDouble()).toFloat()
    }
    var toCoef = map[to] ?: return Float.NaN
    // Any String value here, "base" included, skips the outbound step. So converting from the base
    // unit to the base unit returns the input unchanged.
    if (toCoef !is String && "base" != toCoef) {
      toCoef = toCoef as AspectRegistry.Converter
      return toCoef.fromBase(value.toDouble()).toFloat()
    }
    return value
  }
}
