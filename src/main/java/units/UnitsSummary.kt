package units

import app.units.Localizer
import i18n.Strings

/** The summary of the units entry of the settings: the name of the current unit system. */
object UnitsSummary {
    @JvmStatic
    fun getSummary(): String = Strings.translate(Localizer.current.name)
}
