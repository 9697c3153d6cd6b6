/*
 * Defines a small car with a random colour from the bug palette and cute honk sounds.
 */
package yo.lib.gl.town.car

import random.MathUtil
import yo.lib.gl.town.street.StreetLife

class WvBug(streetLife: StreetLife) : Car(streetLife, "WvBugSymbol") {

    init {
        setVectorIdentityWidth(147f)
        wheelRadius = 11.75f

        addHeadlight(67f, -26f)
        color1 = MathUtil.randomInt(CarColor.BUG)
        honkSoundNames = CarSound.CUTE
    }
}
