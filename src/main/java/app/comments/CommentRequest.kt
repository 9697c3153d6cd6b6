package app.comments

import app.json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The fields that every comment request to the comments server carries: the commenter's token and
 * the path of the page (landscape) that the comments belong to.
 */
open class CommentRequest {
    var token: String = ""
    var path: String = ""

    open fun toJsonObject(): JsonObject {
        val json = LinkedHashMap<String, JsonElement>()
        JsonUtil.setString(json, "commenterToken", token)
        JsonUtil.setString(json, "path", path)
        return JsonObject(json)
    }
}
