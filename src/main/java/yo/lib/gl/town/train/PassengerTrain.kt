/*
 * Sets up a passenger train's per-train look and load: a carriage color drawn once by weight, a
 * coin flip for doorways, and a passenger density taken from the local hour and then randomly
 * nudged up or down.
 */
package yo.lib.gl.town.train

import random.WeightedPicker
import rand.Random2
import math.IntMath
import log.Log2
import yo.lib.mp.gl.landscape.core.LandscapeView
import core.WeightedValue

val TEST_COLORS = arrayOf(0x389ff5)

class PassengerTrain(landscapeView: LandscapeView) : Train(landscapeView, "passenger") {
    companion object {
        var testColorIndex = 0
    }

    var passengerDensity = 0f
        private set
    // Weights 0.1, 0.3 and 0.6 make the last color the most likely and the first the rarest.
    private val carriageColorRandomiser = WeightedPicker(arrayOf(
        WeightedValue(.1f, 0x7C3131),
        WeightedValue(.3f, 0x385675),
        WeightedValue(.6f, 0x517840)
    ))

    // -1 marks "not chosen yet", so randomise picks a color only on its first call and keeps it
    // after that.
    var carriageColor = -1
    val haveDoorways = Random2.nextDouble() < .5

    init {
        Log2.d("testColorIndex=" + testColorIndex % TEST_COLORS.size)
        testColorIndex++
    }

    fun randomise() {
        if (carriageColor == -1) {
            carriageColor = carriageColorRandomiser.next() as Int
        }
        val hour = context.moment.localRealHour
        passengerDensity = PassengerFactory.densityInterpolator.get(hour) as Float
        // Low densities may be doubled or forced to full, and high ones may be halved or forced to
        // 0.1. Both checks can fire, and the later one wins: for example, 0.3 is doubled to 0.6
        // and then may become 1.0.
        if (passengerDensity < 0.5) {
            if (Random2.nextDouble() < 0.2) {
                // passenger density boost
                passengerDensity *= 2.0f
            }
            if (Random2.nextDouble() < 0.1) {
                // full passenger density
                passengerDensity = 1.0f
            }
        } else {
            if (Random2.nextDouble() < 0.2) {
                // passenger density drop
                passengerDensity /= 2.0f
            }
            if (Random2.nextDouble() < 0.1) {
                // low passenger density
                passengerDensity = 0.1f
            }
        }
        // Caps the result at 1.0.
        passengerDensity = IntMath.min(1.0f, passengerDensity)
    }

}
