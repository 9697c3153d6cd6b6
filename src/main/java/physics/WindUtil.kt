package physics

/**
 * Turns a wind speed into the side force on a hanging stick.
 */
object WindUtil {
    /**
     * The force on a stick of the given heaviness: wind 6 on a stick of 3 gives 2; the sign
     * (the wind's direction) is kept.
     */
    @JvmStatic
    fun scale(windSpeed: Float, heaviness: Float): Float = windSpeed / heaviness
}
