package app.comments

import blocklist.Commenter
import kotlinx.serialization.json.JsonObject

/**
 * A comments server answer read in one piece from a plain JSON request (the debug banned list);
 * its commenters, if any, are listed as they came.
 */
class SingleResult : CommentsResult() {
    fun list(): List<Commenter> = commenters

    companion object {
        fun parse(json: JsonObject): SingleResult = SingleResult().also { it.read(json) }
    }
}
