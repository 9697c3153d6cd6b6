/*
 * Sets up a car with a fixed width, wheel radius and headlight position, a random CUTE color and
 * CUTE honk sounds.
 */
package yo.lib.gl.town.car

import random.MathUtil
import yo.lib.gl.town.street.StreetLife

class Kopeika(streetLife: StreetLife) : Car(streetLife, "KopeikaSymbol") {

    init {
        setVectorIdentityWidth(155f)
        wheelRadius = 12f
        addHeadlight(78f, -30f)
        color1 = MathUtil.randomInt(CarColor.CUTE)
        honkSoundNames = CarSound.CUTE
    }
}
