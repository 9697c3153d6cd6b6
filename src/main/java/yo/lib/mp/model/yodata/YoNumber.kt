/*
 * Float entity that uses NaN for an unknown value. isProvided looks only at value, and the value
 * setter clears error on every assignment, so a null error means a value was set. reflectJson,
 * interpolate, the constructor and setNumber all go through that setter.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtil

open class YoNumber : YoDataEntity {
    var value = Float.NaN
        set(value) {
            field = value
            // for this API we use error being null to signal that value is set,
            // so clear previous errors
            error = null
        }

    /**
     * The value, or 0 while it is not known (NaN), for callers that need a plain number.
     */
    val safeValue: Float
        get() = if (value.isNaN()) 0f else value

    constructor()
    constructor(value: Float) {
        this.value = value
    }

    override fun clear() {
        // value must be set before super.clear, because the setter clears error and the base call
        // then has to restore UNKNOWN.
        value = Float.NaN
        super.clear()
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonUtil.putFloat(map, "value", value)
    }

    fun interpolate(n2: YoNumber, frac: Float) {
        val v: Float = value
        val v1 = n2.value
        if (v.isNaN() || v1.isNaN()) return
        // Example: value 2, n2 6 and frac 0.5 give 4; if either side is NaN, nothing changes.
        value = v + (v1 - v) * frac
        error = null
    }

    val isNan: Boolean
        get() = value.isNaN()
    override val isProvided: Boolean
        get() = !value.isNaN()

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        if (json == null) {
            // error is set after value because the setter would otherwise wipe the UNKNOWN mark.
            value = Float.NaN
            error = UNKNOWN
            return
        }
        val s = JsonUtil.getString(json, "value")
        if (s == null) {
            value = Float.NaN
            error = UNKNOWN
            return
        }
        var n = Float.NaN
        try {
            n = s.toFloat()
            // Both this assignment and the NaN fallback go through the setter, so error ends up
            // null whatever the base read from the JSON.
            value = n
        } catch (e: NumberFormatException) {
            value = Float.NaN
        }
    }

    fun setNumber(other: YoNumber) {
        value = other.value
        error = other.error
        source = other.source
    }

    override fun toString(): String {
        return if (error == null) {
            value.toString()
        } else value.toString() + ", error  " + error.toString()
    }
}
