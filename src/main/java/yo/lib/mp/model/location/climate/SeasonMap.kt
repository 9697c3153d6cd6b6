package yo.lib.mp.model.location.climate

/**
 * The season ids of the landscapes, in the order the user picks them, with their names (keys of
 * the string tables).
 */
object SeasonMap {
    const val SPRING = "spring"
    const val SUMMER = "summer"
    const val AUTUMN = "autumn"
    const val NAKED = "naked"
    const val WINTER = "winter"

    @JvmField
    val SEASONS = arrayOf(SPRING, SUMMER, AUTUMN, NAKED, WINTER)

    @JvmField
    val SEASON_NAMES = mapOf(
        SPRING to "Spring",
        SUMMER to "Summer",
        AUTUMN to "Autumn",
        NAKED to "Late autumn",
        WINTER to "Winter"
    )
}
