/*
 * Writes the token and comment id as a JSON object under "commenterToken" and "commentHex"; either
 * one left unset goes as an empty string.
 */
package comments

import app.json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Deletes one comment (commentHex) of the signed-in commenter (token).
 */
class DeleteCommentRequest {
    var token: String = ""
    var commentHex: String = ""

    fun toJsonObject(): JsonObject {
        val json = LinkedHashMap<String, JsonElement>()
        JsonUtil.setString(json, "commenterToken", token)
        JsonUtil.setString(json, "commentHex", commentHex)
        return JsonObject(json)
    }
}
