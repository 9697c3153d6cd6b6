package app.comments

import app.json.JsonUtil
import kotlinx.serialization.json.JsonObject

/**
 * The server's answer to a new comment: the comment's id (hex), its author's commenter hex and its
 * text as HTML.
 */
class CommentResponse {
    var success: Boolean = false
    var id: String = ""
    var htmlText: String = ""
    var commenterHex: String = ""

    companion object {
        fun fromJson(json: JsonObject): CommentResponse {
            val response = CommentResponse()
            response.success = JsonUtil.getBoolean(json, "success", false)
            response.id = JsonUtil.getString(json, "commentHex", "")
            response.htmlText = JsonUtil.getString(json, "html", "")
            response.commenterHex = JsonUtil.getString(json, "commenterHex", "")
            return response
        }
    }
}
