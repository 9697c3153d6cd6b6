/*
 * Keeps a fixed set of named unit systems, tracks the current one, and formats aspect values for
 * display. Input values are in the units of the "cwf" system. formatAspectValue converts them
 * through TemperatureConverter into the current system's unit, or into a unit it is given, then
 * rounds them to the precision from UnitPrecisions and adds a sign and a unit label. setCurrent
 * switches systems, moves the change listener, saves the id and dispatches changed. Change events
 * from the active system are forwarded to changed as well.
 */
package app.units

import kotlin.math.roundToInt
import i18n.Strings
import app.bridge.ErrorReporter
import log.Log2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import math.FloatUtils
import units.UnitLabelFormatter

object Localizer {
    private val systems = ArrayList<UnitSystem>()
    /**
     * Filled only after every system has been added to systems. A repeated id would keep the last
     * system registered.
     */
    private val systemsById = HashMap<String?, UnitSystem>()
    @JvmField
    var changed = Signal()
    private val precisions = UnitPrecisions()
    /**
     * Forwards any onChange event of the active system as a changed dispatch with a null payload.
     */
    private val unitListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            changed.dispatch(null)
        }
    }
    /**
     * Stays "us" unless a saved id is restored at init or setCurrent is called later.
     */
    private var currentId: String = "us"

    /**
     * Each system maps aspect id to unit id. The "cwf" system is the reference for input values
     * (c, mps, mbar, m, mm). There is no "pressure_trend" entry in any system, so formatting
     * borrows the "pressure" unit for it.
     */
    private fun registerSystems() {
        var units: HashMap<String, String> = HashMap<String, String>()
        units.put("temperature", "c")
        units.put("wind_speed", "mps")
        units.put("pressure", "mbar")
        units.put("distance", "m")
        units.put("rain_rate", "mm")
        val cwfSystem = UnitSystem("cwf", "CWF", units)
        systems.add(cwfSystem)

        units = HashMap<String, String>()
        units.put("temperature", "f")
        units.put("wind_speed", "mph")
        units.put("pressure", "in")
        units.put("distance", "mile")
        units.put("rain_rate", "in")
        val usSystem = UnitSystem("us", "USA", units)
        systems.add(usSystem)

        units = HashMap<String, String>()
        units.put("temperature", "c")
        units.put("wind_speed", "kph")
        units.put("pressure", "hpa")
        units.put("distance", "km")
        units.put("rain_rate", "mm")
        val metricSystem = UnitSystem("metric", "Metric", units)
        systems.add(metricSystem)

        units = HashMap<String, String>()
        units.put("temperature", "c")
        units.put("wind_speed", "mph")
        units.put("pressure", "mbar")
        units.put("distance", "mile")
        units.put("rain_rate", "mm")
        val ukSystem = UnitSystem("uk", "UK", units)
        systems.add(ukSystem)

        units = HashMap<String, String>()
        units.put("temperature", "c")
        units.put("wind_speed", "mps")
        units.put("pressure", "hpa")
        units.put("distance", "km")
        units.put("rain_rate", "mm")
        val finlandSystem = UnitSystem("finland", "Finland", units)
        systems.add(finlandSystem)

        units = HashMap<String, String>()
        units.put("temperature", "c")
        units.put("wind_speed", "mps")
        units.put("pressure", "mm")
        units.put("distance", "km")
        units.put("rain_rate", "mm")
        val russiaSystem = UnitSystem("russia", "Russia", units)
        russiaSystem.setPressureLevel("location")
        systems.add(russiaSystem)

        units = HashMap<String, String>()
        units.put("temperature", "c")
        units.put("wind_speed", "mps")
        units.put("pressure", "mbar")
        units.put("distance", "m")
        units.put("rain_rate", "mm")
        val customSystem = UnitSystem("custom", "Custom", units)
        systems.add(customSystem)
        for (unitSystem in systems) {
            systemsById[unitSystem.id] = unitSystem
        }
    }

    @JvmStatic
    val defaultSystemId: String
        get() {
            // The locale checks run in order and the first match wins; with no match the result is
            // "metric".
            if (Strings.isUs()) {
                return "us"
            }
            if (Strings.isUk()) {
                return "uk"
            }
            if (Strings.isRussia()) {
                return "russia"
            }
            return if (Strings.isFinland()) "finland" else "metric"
        }

    @JvmStatic
    fun formatValue(aspect: String, value: Float, isMetricLoc: Boolean): String {
        // isMetricLoc is passed on as withUnit, so false returns the number with no unit label.
        return formatAspectValue(aspect, value, isMetricLoc)
    }

    @JvmStatic
    fun formatAspectValue(aspect: String, cwfValue: Float, withUnit: Boolean = true, unit: String? = null): String {
        // NaN input is reported together with its aspect and shown as "?" rather than formatted.
        if (java.lang.Float.isNaN(cwfValue)) {
          ErrorReporter.setExtra("aspect", aspect)
          ErrorReporter.report(java.lang.IllegalStateException("cwfValue is NaN"))
          return "?"
        }
        var actualAspect = aspect
        // Only the unit lookup uses "pressure". Precision on the later step still uses the
        // original aspect, so a trend gets its own decimals.
        if (actualAspect == "pressure_trend") {
            actualAspect = "pressure"
        }
        val cwfSystem = checkNotNull(systemsById["cwf"])
        // A unit passed in overrides the current system's unit for the aspect.
        val aspectUnit = checkNotNull(unit?: current.getUnit(actualAspect))
        val cwfUnit = checkNotNull(cwfSystem.getUnit(actualAspect))
        val value =  TemperatureConverter.convert(cwfUnit, aspectUnit, cwfValue)
        if (value.isNaN()) {
          ErrorReporter.setExtra("aspect", aspect)
          ErrorReporter.report(java.lang.IllegalStateException("value is NaN"))
          return "?"
        }
        // With precision 0 the sign comes from the rounded integer: 2.6 rounds to 3, giving +1.
        // With precision 1, -0.06 scales to -0.6 and rounds to -1, giving -1; 0.04 scales to 0.4
        // and rounds to 0, giving 0.
        val precision = precisions.getPrecision(aspect, aspectUnit)
        val rounded = value.roundToInt()
        var sign = if (rounded > 0) 1.0f else -1.0f
        if (precision > 0) {
            sign = (value.toDouble() * Math.pow(10.0, precision.toDouble())).roundToInt().let { if (it > 0) 1.0f else if (it < 0) -1.0f else 0.0f }
        }
        var str = FloatUtils.format(Math.abs(value), precision)
        // For example, -0.3 at precision 0 rounds to 0, so it shows as "0" with no minus sign.
        if (precision == 0 && value.roundToInt() == 0) {
            // a value that rounds to zero is shown as an unsigned 0
            str = "0"
            sign = 0.0f
        }
        // Temperature always gets a minus sign when negative, but a plus sign only if the current
        // system asks for it. The label is "°F" for the unit "f" and "°C" for any other unit.
        return if (aspect == "temperature") {
            if (sign > 0.0f) {
                str = (if (current.showPlusSign()) "+" else "") + str
            } else if (sign < 0.0f) {
                str = "-$str"
            }
            if (withUnit) (str + if (aspectUnit == "f") "°F" else "°C") else str
        } else {
            // Other aspects put a space before the unit label, except for the unit "in".
            if (withUnit) "$str${if (aspectUnit != "in") " " else ""}${UnitLabelFormatter.format(aspectUnit)}" else str
        }
    }

    @JvmStatic
    val current: UnitSystem
        get() {
            // Throws if currentId is not a registered id.
            return checkNotNull(systemsById[currentId])
        }

    @JvmStatic
    fun getById(id: String): UnitSystem? {
        return systemsById[id]
    }

    @JvmStatic
    fun setCurrent(id: String): UnitSystem? {
        // This is an identity check, so it returns early only for the same String object; an equal
        // but distinct string goes through the full switch.
        if (currentId === id) {
            return current
        }
        val unitSystem = systemsById[id]
        // An unknown id is logged and returns null, leaving the current system as it was.
        if (unitSystem == null) {
            Log2.i("UnitSystem not found")
            return null
        }
        // The listener is removed from both the old and the new system before it is added, so it
        // is never attached twice.
        systemsById[currentId]?.onChange?.remove2(unitListener)
        unitSystem.onChange.remove2(unitListener)
        currentId = id
        unitSystem.activate()
        unitSystem.onChange.add2(unitListener)
        // The id is saved under "current" only when prefs are available; changed is then
        // dispatched once.
        UnitSystem.prefs()?.edit()?.putString("current", id)?.apply()
        changed.dispatch(null)
        return unitSystem
    }

    /**
     * Systems register when the object is first touched, before any lookup; the system chosen
     * before is taken back.
     */
    init {
        // Placed after all property initializers, which run in textual order; moved higher,
        // registerSystems would run before systems, the maps or unitListener exist.
        registerSystems()
        // A saved id that is not registered is logged and ignored, leaving "us".
        UnitSystem.prefs()?.getString("current", null)?.let { setCurrent(it) }
    }
}
