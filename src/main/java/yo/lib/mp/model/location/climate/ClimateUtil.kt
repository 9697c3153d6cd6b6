package yo.lib.mp.model.location.climate

/**
 * Climates of the landscapes. A landscape drawn for a climate shows the day's season as that
 * climate has it: where winters bring no snow, winter looks leafless.
 */
object ClimateUtil {
    const val DEFAULT = "default"
    const val MEDITERRANIAN = "mediterranian"

    /**
     * The season to show for the day's [season] in a landscape of [landscapeClimateId], for a
     * location of [climateId]; null when the landscape's climate is not known.
     */
    @JvmStatic
    fun reflectSeasonId(climateId: String, landscapeClimateId: String, season: String): String? {
        if (landscapeClimateId == climateId || landscapeClimateId == DEFAULT) return season
        if (landscapeClimateId == MEDITERRANIAN) {
            return if (season == SeasonMap.WINTER) SeasonMap.NAKED else season
        }
        return null
    }
}
