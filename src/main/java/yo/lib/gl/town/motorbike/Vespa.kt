/*
 * Configures a motorbike drawn from the "VespaSymbol", with seat points, speed range, lights, four
 * honk sounds and its own acceleration scaled by the street's vector scale.
 */
package yo.lib.gl.town.motorbike

import rs.lib.mp.pixi.MutablePoint
import yo.lib.gl.town.street.StreetLife

class Vespa(streetLife: StreetLife) : Motorbike(streetLife, "VespaSymbol") {

    init {
        // Unlike the seat scale, the acceleration below uses streetLife.vectorScale without the
        // 0.35 factor.
        val vectorScale = streetLife.vectorScale * 0.35f
        setVectorIdentityWidth(160f)
        setSpeedRange(0.06f, 0.15f)
        addHeadlight(42f, -91f)
        setVectorGroundLightPoint(140f, 50f)

        driverSitPoint = MutablePoint(-30 * vectorScale, -72 * vectorScale)
        passengerSitPoint = MutablePoint(-60 * vectorScale, -72 * vectorScale)
        preferredAcceleration = ACCELERATION * streetLife.vectorScale
        honkSoundNames = arrayOf(
            "vespa-01",
            "vespa-02",
            "vespa-03",
            "vespa-04"
        )
    }

    companion object {
        private const val ACCELERATION = 0.000100000005f
    }

}
