package app.comments

import blocklist.Commenter
import kotlinx.serialization.json.JsonObject

/**
 * A comments server answer that lists commenters (blocked or banned accounts).
 */
open class ListResult : CommentsResult() {
    fun list(): List<Commenter> = commenters

    companion object {
        fun parse(json: JsonObject): ListResult = ListResult().also { it.read(json) }
    }
}
