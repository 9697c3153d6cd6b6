/*
 * Maps each aspect id to a display title by position. ASPECT_IDS and ASPECT_TITLES run in
 * parallel, so both arrays must keep the same order and length.
 */
package app.units

object AspectIds {
    @JvmField
    val ASPECT_IDS = arrayOf(
      "temperature",
      "wind_speed",
      "pressure",
      "pressureLevel",
      "distance",
      "rain_rate"
    )
    @JvmField
    val ASPECT_TITLES: Array<String> =
        arrayOf(
          "Temperature",
          "Wind speed:",
          "Pressure",
          "Display pressure for",
          "Distance",
          "Rain/Snow rate"
      )
@JvmStatic
fun getAspectTitle(aspectId: String): String {
  // An unknown id makes indexOf return -1, and the array access then throws
  // ArrayIndexOutOfBoundsException.
  val index: Int = ASPECT_IDS.indexOf(aspectId)
  return ASPECT_TITLES[index]
}

}
