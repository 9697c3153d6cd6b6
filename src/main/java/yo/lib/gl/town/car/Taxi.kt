/*
 * Defines a car that can act as a taxi when the public taxi flag is set. When it is staged, the
 * flag picks either a fixed yellow colour with driver tap sounds or a random colour from the taxi
 * palette. Each light update shows or hides the roof light and the checker stripe to match.
 */
package yo.lib.gl.town.car

import random.MathUtil
import yo.lib.gl.town.street.StreetLife

class Taxi(streetLife: StreetLife) : Car(streetLife, "TaxiSymbol") {
    @JvmField
    var taxi = false

    init {
        setVectorIdentityWidth(174f)
        wheelRadius = 12.85f

        addHeadlight(85f, -34f)
        honkSoundNames = arrayOf("honk-chrysler")
    }


    override fun doStageAddedBeforeLight() {
        // Read at stage time, so the flag must be set before then for the taxi look to appear.
        if (taxi){
            color1 = 0xFFC000
            tapSoundNames = arrayOf("honk-chrysler", "taxi_driver-01", "taxi_driver-02", "taxi_driver-03")
        } else if (color1 == -1) {
            color1 = MathUtil.randomInt(CarColor.TAXI)
        }
    }

    override fun doUpdateLight() {
        super.doUpdateLight()
        // For a plain car both parts are hidden and not tinted.
        var dob = container.getChildByName("taxi_light")
        dob.isVisible = taxi
        if (dob.isVisible) {
            dob.colorTransform = airLight
        }
        dob = container.getChildByName("checkers")
        dob.isVisible = taxi
        if (dob.isVisible) {
            dob.colorTransform = light
        }
    }
}
