/*
 * Copies the parent request's JSON fields and adds parentHex, which is "root" unless it has been
 * set.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import app.json.JsonUtil

class ReplyRequest : CommentRequest() {
    var parentHex: String = "root"

    override fun toJsonObject(): JsonObject {
        val json = super.toJsonObject().toMutableMap()
        JsonUtil.setString(json, "parentHex", parentHex)
        return JsonObject(json)
    }
}
