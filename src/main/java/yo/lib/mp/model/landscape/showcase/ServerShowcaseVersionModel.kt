/*
 * Carries only the server's showcase version timestamp, which fromJson reads from the
 * versionTimestamp key through getStringOrNull.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

class ServerShowcaseVersionModel {
    var versionTimestamp: String? = null

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseVersionModel {
            val timestamp = JsonUtils.getStringOrNull(json, "versionTimestamp")
            return ServerShowcaseVersionModel().apply {
                versionTimestamp = timestamp
            }
        }
    }
}
