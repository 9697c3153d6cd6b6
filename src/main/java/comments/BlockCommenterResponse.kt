package comments

import app.comments.CommentsResult
import kotlinx.serialization.json.JsonObject

/**
 * The server's answer to a block: whether it succeeded.
 */
class BlockCommenterResponse : CommentsResult() {
    companion object {
        fun fromJson(json: JsonObject): BlockCommenterResponse = BlockCommenterResponse().also { it.read(json) }
    }
}
