package comments

import app.comments.CommentsResult
import kotlinx.serialization.json.JsonObject

/**
 * The server's answer to a delete: whether it succeeded.
 */
class DeleteCommentResponse : CommentsResult() {
    companion object {
        fun fromJson(json: JsonObject): DeleteCommentResponse = DeleteCommentResponse().also { it.read(json) }
    }
}
