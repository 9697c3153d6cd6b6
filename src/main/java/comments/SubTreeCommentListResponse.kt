package comments

import app.comments.CommentResponse
import app.comments.CommentsResult
import blocklist.Commenter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The replies under one comment, with their authors.
 */
class SubTreeCommentListResponse : CommentsResult() {
    val comments = ArrayList<CommentResponse>()

    /** The author of [comment], among the commenters of the answer. */
    fun commenterOf(comment: CommentResponse): Commenter? = commenters.firstOrNull { it.userId == comment.commenterHex }

    companion object {
        fun fromJson(json: JsonObject): SubTreeCommentListResponse = SubTreeCommentListResponse().also { response ->
            response.read(json)
            (json["comments"] as? JsonArray)?.forEach { item ->
                if (item is JsonObject) response.comments.add(CommentResponse.fromJson(item))
            }
        }
    }
}
