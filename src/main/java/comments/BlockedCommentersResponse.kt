package comments

import app.comments.ListResult
import kotlinx.serialization.json.JsonObject

/**
 * The commenters that the signed-in commenter has blocked.
 */
class BlockedCommentersResponse : ListResult() {
    companion object {
        fun fromJson(json: JsonObject): BlockedCommentersResponse = BlockedCommentersResponse().also { it.read(json) }
    }
}
