package yo.lib.mp.model.location.moment

/**
 * The sun and moon of a moment model, recomputed from its moment and its location's position.
 */
class MomentAstro(private val model: MomentModel) {
    private val state = SunMoonState()

    fun getSunMoonState(): SunMoonState = state

    /**
     * Returns true when the sun or the moon moved since the last update.
     */
    internal fun update(): Boolean {
        val info = model.location.getInfo() ?: return false
        val position = info.earthPosition
        val sunBefore = state.sun.elevation
        val moonBefore = state.moon.elevation
        SunMoonCalculator.compute(model.moment.getGmt(), position.latitude, position.longitude, state)
        return sunBefore != state.sun.elevation || moonBefore != state.moon.elevation
    }
}
