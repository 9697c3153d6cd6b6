package comments

import app.comments.CommentRequest
import app.json.JsonUtil
import kotlinx.serialization.json.JsonObject

/**
 * A new comment (or reply, under parentCommentHex) on the page at path, by the signed-in commenter.
 */
class PostCommentRequest : CommentRequest() {
    var commenterHex: String = ""
    var comment: String = ""
    var parentCommentHex: String = "root"

    override fun toJsonObject(): JsonObject {
        val json = super.toJsonObject().toMutableMap()
        JsonUtil.setString(json, "commenterHex", commenterHex)
        JsonUtil.setString(json, "parentHex", parentCommentHex)
        JsonUtil.setString(json, "markdown", comment)
        return JsonObject(json)
    }
}
