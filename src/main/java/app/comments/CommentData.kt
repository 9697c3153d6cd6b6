package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * One comment as the comments server lists it: its id (commentHex), its author (commenterHex),
 * its text as markdown and as HTML, the comment it replies to (parentHex, "root" for a top-level
 * comment), its creation time (ISO 8601, UTC) and its moderation state.
 */
class CommentData {
    var id: String = ""
    var ownerId: String = ""
    var text: String = ""
    var htmlText: String = ""
    var replyId: String = ROOT
    var createdAt: String = ""
    var status: String = ""

    /** A top-level comment: it replies to no other comment. */
    val isRoot: Boolean
        get() = replyId.isEmpty() || replyId == ROOT

    override fun toString(): String = "CommentData(id=$id, owner=$ownerId, replyTo=$replyId)"

    companion object {
        const val ROOT = "root"

        fun fromJson(json: JsonObject): CommentData = CommentData().also {
            it.id = JsonUtils.getString(json, "commentHex", "") ?: ""
            it.ownerId = JsonUtils.getString(json, "commenterHex", "") ?: ""
            it.text = JsonUtils.getString(json, "markdown", "") ?: ""
            it.htmlText = JsonUtils.getString(json, "html", "") ?: ""
            it.replyId = JsonUtils.getString(json, "parentHex", ROOT) ?: ROOT
            it.createdAt = JsonUtils.getString(json, "creationDate", "") ?: ""
            it.status = JsonUtils.getString(json, "state", "") ?: ""
        }
    }
}
