package app.comments2

import blocklist.Commenter

/**
 * A comment of the comment tree: its text, author, moderation status and creation time, where it
 * hangs (parentId, depth: 0 for a top-level comment) and the replies under it.
 */
class CommentNode {
    var id: String = ""
    var text: String = ""
    var status: String = ""
    var authorName: String = ""
    var commenter: Commenter? = null
    var parentId: String? = null
    var depth: Int = 0
    var timestamp: Long = 0L
    var replies: List<CommentNode> = ArrayList()

    /** The comment's id on the comments server. */
    val hex: String
        get() = id

    val children: List<CommentNode>
        get() = replies

    /** Throws when the node was built without its commenter. */
    val author: Commenter
        get() = checkNotNull(commenter) { "No commenter for comment $id" }

    override fun toString(): String = "CommentNode(id=$id, depth=$depth, parent=$parentId, replies=${replies.size})"
}
