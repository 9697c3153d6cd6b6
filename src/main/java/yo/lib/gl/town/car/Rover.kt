/*
 * Draws a Rover car with the rover honk and picks its colour from two fixed values.
 */
package yo.lib.gl.town.car

import rand.Random2
import yo.lib.gl.town.street.StreetLife

class Rover(streetLife: StreetLife) : Car(streetLife, "RoverSymbol") {
    companion object {
        private val COLORS = intArrayOf(0x222222, 0x215421)
    }

    init {
        setVectorIdentityWidth(166.0f)
        wheelRadius = 14.8f
        addHeadlight(77.0f, -33.0f)
        val colors = COLORS
        // The random draw times the array size is truncated to an index, so a draw of 0.7 gives
        // 1.4 and selects index 1.
        color1 = colors[(colors.size * Random2.Default.nextDouble()).toInt()]

        honkSoundNames = arrayOf("honk-rover")
    }
}
