package hours

/**
 * Hours of the day, 0 to 24.
 */
object HoursUtil {
    /**
     * Whether the hour lies in [start, end); a range whose end is before its start wraps past
     * midnight, so 23 to 7 holds 23.5 and 3 but not 12.
     */
    @JvmStatic
    fun isHourInRange(hour: Float, start: Float, end: Float): Boolean {
        if (start <= end) return hour >= start && hour < end
        return hour >= start || hour < end
    }
}
