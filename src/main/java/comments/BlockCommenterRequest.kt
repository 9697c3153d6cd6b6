package comments

import app.json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Blocks a commenter for the signed-in commenter (token), naming the comment that prompted it.
 */
class BlockCommenterRequest {
    var token: String = ""
    var commenterHex: String = ""
    var commentHex: String = ""

    fun toJsonObject(): JsonObject {
        val json = LinkedHashMap<String, JsonElement>()
        JsonUtil.setString(json, "commenterToken", token)
        JsonUtil.setString(json, "commenterHex", commenterHex)
        JsonUtil.setString(json, "commentHex", commentHex)
        return JsonObject(json)
    }
}
