/*
 * Draws a Pobeda car, setting its width and headlight and taking color1 from MathUtil.randomInt
 * over CarColor.POBEDA.
 */
package yo.lib.gl.town.car

import random.MathUtil
import yo.lib.gl.town.street.StreetLife

class Pobeda(streetLife: StreetLife) : Car(streetLife, "PobedaSymbol") {
    init {
        setVectorIdentityWidth(180.0f)
        addHeadlight(82.0f, -28.0f)
        color1 = MathUtil.randomInt(CarColor.POBEDA)

        honkSoundNames = arrayOf("honk-chrysler")
    }
}
