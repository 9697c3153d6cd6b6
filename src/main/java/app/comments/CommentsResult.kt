package app.comments

import app.json.JsonUtil
import blocklist.Commenter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * A comments server answer: whether it succeeded and the commenters it lists, if any.
 */
open class CommentsResult {
    var success: Boolean = false
    protected val commenters = ArrayList<Commenter>()

    fun isSuccess(): Boolean = success

    /** Reads "success" and the commenters, given either as an array or as an object keyed by commenter hex. */
    internal fun read(json: JsonObject) {
        success = JsonUtil.getBoolean(json, "success", false)
        commenters.clear()
        when (val list = json["commenters"]) {
            is JsonArray -> list.forEach { commenters.add(Commenter.fromJson(it)) }
            is JsonObject -> list.forEach { (hex, value) ->
                val commenter = Commenter.fromJson(value)
                if (commenter.userId.isEmpty()) commenter.userId = hex
                commenters.add(commenter)
            }
            else -> {}
        }
    }
}
