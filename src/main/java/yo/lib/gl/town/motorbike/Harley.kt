/*
 * Configures a motorbike drawn from the "HarleySymbol" with its identity width, seat points, speed
 * range, headlight, ground light point and two honk sounds.
 */
package yo.lib.gl.town.motorbike

import rs.lib.mp.pixi.MutablePoint
import yo.lib.gl.town.street.StreetLife

class Harley(streetLife: StreetLife) : Motorbike(streetLife, "HarleySymbol") {

    init {
        setVectorIdentityWidth(204f)
        // Seat offsets are scaled, so with a landscapeVectorScale of 1 the driver sits at (-19.95,
        // -21).
        val vectorScale = landscapeVectorScale * 0.35f
        driverSitPoint = MutablePoint(-57 * vectorScale, -60 * vectorScale)
        passengerSitPoint = MutablePoint(-85 * vectorScale, -62 * vectorScale)
        setSpeedRange(0.06f, 0.15f)
        addHeadlight(48f, -83f)
        setVectorGroundLightPoint(120f, 40f)
        honkSoundNames = arrayOf(
            "harley-01",
            "harley-02"
        )
    }
}
