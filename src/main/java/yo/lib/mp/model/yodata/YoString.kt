/*
 * Nullable string entity that counts as provided when value is not null. The value setter clears
 * error on each assignment, so in reflectJson the error read by the base is replaced by null.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtil

open class YoString : YoDataEntity() {
    var value: String? = null
        set(value) {
            field = value
            // for this API we use error being null to signal that value is set,
            // so clear previous errors
            error = null
        }

    override fun clear() {
        // value is reset before super.clear because the setter clears error and the base call must
        // set UNKNOWN afterwards.
        value = null
        super.clear()
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonUtil.putString(map, "value", value)
    }

    override val isProvided: Boolean
        get() = value != null

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        value = if (json != null) JsonUtil.getString(json, "value") else null
    }

    fun setString(other: YoString) {
        value = other.value
        error = other.error
        source = other.source
    }

    override fun toString(): String {
        return value ?: "null"
    }
}
