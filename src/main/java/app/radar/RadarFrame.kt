package app.radar

import time.TimeUtils

class RadarFrame(
  private val timestamp: Long,
  val api: RadarApi = RadarApi.RALLELIX_PRECIP_FORECAST,
  var isNow: Boolean = false,
) {
  /**
   * Construction fails if the timestamp cannot be formatted into a label.
   */
  val label: String = checkNotNull(TimeUtils.formatLabel(timestamp)) {
    "Required value was null."
  }

  fun getTimestamp(): Long = timestamp

  /**
   * Comparing with anything that is not a RadarFrame returns false; equality
   * rests on the timestamp alone, so api and isNow are ignored.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is RadarFrame) {
      return false
    }
    return timestamp == other.timestamp
  }

  override fun hashCode(): Int {
    // Truncates the millisecond timestamp to its low 32 bits; equal frames still hash equally, and
    // distinct ones may collide.
    return timestamp.toInt()
  }

  override fun toString(): String {
    return "$label, isNow=$isNow"
  }
}
