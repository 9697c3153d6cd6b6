package comments

import app.json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Asks where a comment (commentHex) stands; needs no sign-in.
 */
class RequestContextRequest {
    var commentHex: String = ""

    fun toJsonObject(): JsonObject {
        val json = LinkedHashMap<String, JsonElement>()
        JsonUtil.setString(json, "commentHex", commentHex)
        return JsonObject(json)
    }
}
