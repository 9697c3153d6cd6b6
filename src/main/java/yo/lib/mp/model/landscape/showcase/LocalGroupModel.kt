/*
 * Holds a group's per-device flags and timestamp, and converts them to and from a flat JSON object
 * keyed isNew, isNotified and timestamp. fromJson passes defaults that equal a fresh instance's
 * field values.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import json.JsonHelper

class LocalGroupModel {
    @JvmField
    var isNew: Boolean = false
    var timestamp: Long = 0
    @JvmField
    var isNotified: Boolean = true

    fun toJson(): JsonElement {
        return JsonObject(buildMap {
            put("isNew", JsonHelper.fromBoolean(this@LocalGroupModel.isNew))
            put("isNotified", JsonHelper.fromBoolean(this@LocalGroupModel.isNotified))
            put("timestamp", JsonHelper.fromLong(this@LocalGroupModel.timestamp))
        })
    }

    companion object {
        fun fromJson(json: JsonElement): LocalGroupModel {
            val isNew = JsonUtils.getBoolean(json, "isNew", false)
            // The default is true, so stored JSON without this key yields a group marked as
            // notified.
            val isNotified = JsonUtils.getBoolean(json, "isNotified", true)
            val timestamp = JsonUtils.getLong(json, "timestamp", 0L)
            return LocalGroupModel().apply {
                this.isNew = isNew
                this.isNotified = isNotified
                this.timestamp = timestamp
            }
        }
    }
}
