package comments

import app.comments.CommentsResult
import kotlinx.serialization.json.JsonObject

/**
 * The server's answer to an unblock: whether it succeeded.
 */
class UnblockCommenterResponse : CommentsResult() {
    companion object {
        fun fromJson(json: JsonObject): UnblockCommenterResponse = UnblockCommenterResponse().also { it.read(json) }
    }
}
