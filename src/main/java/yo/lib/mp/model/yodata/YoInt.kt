/*
 * Integer entity whose value is parsed from a string under the key value. Whether it is provided
 * follows the base rule error != UNKNOWN, and setValue and interpolate mark it provided by
 * clearing error.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtil

class YoInt : YoDataEntity() {
    @JvmField
    var value = 0

    override fun clear() {
        value = 0
        super.clear()
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        if (isProvided) {
            JsonUtil.putInt(map, "value", value)
        }
    }

    fun getValue(): Int {
        return value
    }

    /**
     * Linear blend toward n2, truncated by toInt: value 10, n2 20 and frac 0.25 give 12.5, which
     * is stored as 12.
     */
    fun interpolate(n2: YoInt, frac: Float) {
        val v = value.toFloat()
        val v1 = n2.value.toFloat()
        if (v.isNaN() || v1.isNaN()) return
        value = (v + (v1 - v) * frac).toInt()
        error = null
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        if (json == null) {
            value = 0
            return
        }
        val s = JsonUtil.getString(json, "value")
        if (s == null) {
            value = 0
            return
        }
        var n = 0
        try {
            // Text that is not an integer, such as 12.5, throws here and leaves value at 0, while
            // error keeps whatever the base read.
            n = s.toInt()
            value = n
        } catch (e: NumberFormatException) {
            value = 0
        }
    }

    fun setNumber(other: YoInt) {
        value = other.value
        error = other.error
        source = other.source
    }

    // setting a value from outside marks it as provided
    fun setValue(value: Int) {
        this.value = value
        error = null
    }

    override fun toString(): String {
        // With no error the value prints as a float, so 7 becomes 7.0.
        return if (error == null) {
            value.toFloat().toString()
        } else value.toString() + ", " + "error  " + error.toString()
    }
}
