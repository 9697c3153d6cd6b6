/*
 * Date entity that keeps both the raw date string from JSON and its TimeUtils.parse result in
 * value. fillMap writes the raw string back, so the stored text round-trips unchanged, and value
 * is 0 when no string was present.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtil
import time.TimeUtils

class YoDate : YoDataEntity() {
    @JvmField
    var value = 0L
    private var dateString: String? = null

    override fun clear() {
        super.clear()
        value = 0L
        dateString = null
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonUtil.putString(map, "value", dateString)
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        val s = JsonUtil.getString(json, "value")
        dateString = s
        value = if (s != null) TimeUtils.parse(s) else 0L
    }

    /**
     * Copies all four fields, unlike setDataEntity, which copies only error and source.
     */
    fun setDate(other: YoDate) {
        value = other.value
        dateString = other.dateString
        error = other.error
        source = other.source
    }

    override fun toString(): String {
        return "" + TimeUtils.format(value)
    }
}
