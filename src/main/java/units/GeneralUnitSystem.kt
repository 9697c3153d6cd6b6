package units

import app.units.Localizer

/**
 * The unit system that the app formats values with, by id ("us", "metric", "uk", ...).
 */
object GeneralUnitSystem {
    /**
     * The system that suits the user's locale.
     */
    @JvmStatic
    fun getDefault(): String = Localizer.defaultSystemId

    @JvmStatic
    fun select(id: String) {
        Localizer.setCurrent(id)
    }
}
