package yo.lib.mp.model.location.moment

import yo.lib.mp.model.location.EarthPosition

/**
 * Where the sun stands at a set GMT time for a given place.
 */
class SunMoonStateComputer {
    var time = 0L
    private val state = SunMoonState()

    fun compute(position: EarthPosition): SkyPosition {
        SunMoonCalculator.compute(time, position.latitude, position.longitude, state)
        return state.sun
    }
}
