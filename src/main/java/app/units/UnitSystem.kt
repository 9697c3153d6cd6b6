package app.units

import android.content.Context
import core.AppContext
import rs.lib.mp.event.Signal

/**
 * A named set of units, one per aspect id; the "custom" system is edited and saved by the user.
 */
class UnitSystem(val id: String, val name: String, private val units: MutableMap<String, String>) {
    val onChange = Signal<Any?>()
    var pressureLevel: String? = null
        private set

    fun getUnit(aspectId: String): String? = units[aspectId]

    fun setUnit(aspectId: String, unitId: String) {
        if (units[aspectId] == unitId) return
        units[aspectId] = unitId
        onChange.dispatch(null)
    }

    fun setPressureLevel(level: String?) {
        if (pressureLevel == level) return
        pressureLevel = level
        onChange.dispatch(null)
    }

    /**
     * Celsius values are written with a "+" for warm temperatures and no degree sign.
     */
    fun showPlusSign(): Boolean = units["temperature"] == "c"

    /**
     * Takes back the units that were saved for this system, if any.
     */
    fun activate() {
        val prefs = prefs() ?: return
        for (aspectId in AspectIds.ASPECT_IDS) {
            prefs.getString("$id.$aspectId", null)?.let { units[aspectId] = it }
        }
        if (prefs.contains("$id.pressureLevel")) pressureLevel = prefs.getString("$id.pressureLevel", null)
    }

    fun save() {
        val prefs = prefs()!!
        val editor = prefs.edit()
        for ((aspectId, unitId) in units) editor.putString("$id.$aspectId", unitId)
        editor.putString("$id.pressureLevel", pressureLevel)
        editor.apply()
    }

    internal companion object {
        /** Where the systems keep their units, and the Localizer the chosen system's id. */
        fun prefs() = AppContext.getContext()?.getSharedPreferences("units", Context.MODE_PRIVATE)
    }
}
