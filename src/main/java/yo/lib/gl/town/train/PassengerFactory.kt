/*
 * Creates the seated figures shown in trains through the shared man factory. One method makes the
 * engineer, a gentleman of fixed height with the engineer role. The other makes passengers of
 * factory type 6 with random height. Both set the sitting and direction flags before calling
 * randomise(). Only after randomise() do they select the "Sit" armature and freeze it on the
 * "drinkUp" frame. The companion holds a piecewise-linear density curve over keys 0 to 23. It is
 * lowest (1/12) from 1 to 5 and peaks at 1 at 8 and from 18 to 18.5.
 */
package yo.lib.gl.town.train

import rs.lib.mp.interpolator.InterpolationPoint
import rs.lib.mp.interpolator.LinearInterpolator2

import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.MenDensityController

class PassengerFactory(private val manFactory: ClassicManFactory, val menDensityController: MenDensityController) {
    companion object {

        val densityInterpolator = LinearInterpolator2(arrayOf(
                InterpolationPoint(0f, 1f / 6),
                InterpolationPoint(1f, 1f / 12),
                InterpolationPoint(5f, 1f / 12),
                InterpolationPoint(7f, 2f / 3),
                InterpolationPoint(8f, 1f),
                InterpolationPoint(9f, 2f / 3),
                InterpolationPoint(10f, 1f / 3),
                InterpolationPoint(17f, 1f / 2),
                InterpolationPoint(18f, 1f),
                InterpolationPoint(18.5f, 1f),
                InterpolationPoint(19f, 3f / 4),
                InterpolationPoint(22f, 5f / 12),
                InterpolationPoint(23f, 1f / 6)
        ))

    }

    fun randomiseEngineer(): Man {
        val m = manFactory.createMan("gentleman")
        m.name = "engineer"
        m.role = Gentleman.TRAIN_ENGINEER
        m.requireSit = true
        m.randomHeight = false
        m.direction = 1
        m.randomise()
        m.body.selectArmature("Sit")

        m.body.requireCurrentArmature().animation.gotoAndStop("drinkUp")
        return m
    }

    fun randomisePassenger(): Man {
        val m = manFactory.createForType(6)
        m.name = "passenger"
        m.requireSit = true
        m.randomHeight = true
        m.direction = 1
        m.randomise()
        m.body.selectArmature("Sit")

        m.body.requireCurrentArmature().animation.gotoAndStop("drinkUp")
        return m
    }
}
