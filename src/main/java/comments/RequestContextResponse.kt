package comments

import app.comments.CommentsResult
import app.json.JsonUtil
import kotlinx.serialization.json.JsonObject

/**
 * Where a comment stands: the page path it belongs to and the comment it answers.
 */
class RequestContextResponse : CommentsResult() {
    var path: String = ""
    var parentHex: String = ""

    companion object {
        fun fromJson(json: JsonObject): RequestContextResponse = RequestContextResponse().also {
            it.read(json)
            it.path = JsonUtil.getString(json, "path", "")
            it.parentHex = JsonUtil.getString(json, "parentHex", "")
        }
    }
}
