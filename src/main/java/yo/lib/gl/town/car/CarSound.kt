package yo.lib.gl.town.car

/**
 * Honk sound sets shared by several cars.
 */
object CarSound {
    /**
     * The high, short honks of small cars
     */
    @JvmField
    val CUTE = arrayOf("honk-cute-01", "honk-cute-02")
}
