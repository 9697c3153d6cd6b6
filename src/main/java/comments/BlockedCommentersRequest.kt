package comments

import app.json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Asks for the commenters that the signed-in commenter (token) has blocked.
 */
class BlockedCommentersRequest {
    var token: String = ""

    fun toJsonObject(): JsonObject {
        val json = LinkedHashMap<String, JsonElement>()
        JsonUtil.setString(json, "commenterToken", token)
        return JsonObject(json)
    }
}
