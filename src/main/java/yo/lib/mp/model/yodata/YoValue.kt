/*
 * Entity holding an optional string that fillMap writes under the caller-chosen keyName instead of
 * the key value. Nothing is written for it when it is null, and reflectJson does not set it.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import app.json.JsonUtil

class YoValue(value: String?, private val keyName: String) : YoDataEntity() {
    var value: String? = null

    init {
        this.value = value
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        val value = this.value
        if (value != null) {
            // only string values are supported
            if (value !is String) {
                throw IllegalArgumentException("NOT implemented: " + this.value)
            }
            JsonUtil.putString(map, keyName, value)
        }
    }
}
