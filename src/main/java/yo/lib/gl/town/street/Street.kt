/*
 * Adds uniform random x and z picks within the street's span, between x1 and x2 and between z2 and
 * z1.
 */
package yo.lib.gl.town.street

import rand.Random2

open class Street @JvmOverloads constructor(x1: Float, x2: Float, z1: Float, z2: Float = Float.NaN) : Road(x1, x2, z1, z2) {

    fun randomiseX(): Float {
        // For example, x1 = 0, x2 = 100 and a roll of 0.25 give 25.
        return x1 + (x2 - x1) * Random2.nextFloat()
    }

    fun randomiseZ(): Float {
        return this.z2 + (this.z1 - this.z2) * Random2.nextFloat()
    }

}
