package comments

import androidx.core.text.HtmlCompat
import core.Clock
import app.comments.CommentData
import app.comments.CommentResponse
import blocklist.Commenter
import app.comments2.CommentNode
import app.log2.CommentLog
import app.text.htmlToMarkdown
import time.TimeUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

/**
 * Converts a flat list of [CommentData] into a tree of [CommentNode] objects.
 *
 * Entry points:
 * - [buildTree]: full tree reconstruction from a list of comments.
 * - [buildReplies]: tree reconstruction anchored to a known parent node.
 * - [fromResponse]: single node creation from a [CommentResponse].
 *
 * ## buildTree algorithm
 * A single flat pass over the input list builds each node and registers it
 * in two maps: `commentById` (id → node) and `repliesById` (parent id → list
 * of children). At the end of each iteration the current node's own
 * `replies` slot is populated from the replies map when its children were
 * already seen, and the node is appended to its parent's replies list in
 * `repliesById` for any later children to find.
 *
 * Top-level nodes are returned in input order.
 *
 * Replies arriving before their parent are handled naturally: the child is
 * appended to `repliesById[parentId]` (creating the list) and the parent
 * picks up its replies when its own iteration runs.
 *
 * Each reply's parent id is set to the id it replies to, and its depth to
 * `parent.depth + 1` when the parent is found. Replies deeper than
 * `maxDepth` are logged and left out of the tree.
 */
class CommentTreeBuilder {

  private var commenter: Commenter? = null
  /**
   * With Int.MAX_VALUE no reply is ever filtered out by depth.
   */
  private var maxDepth = Int.MAX_VALUE

  /**
   * Builds a full comment tree from a flat list. The node with the given
   * [skipId] is treated as a top-level node instead of being nested as a reply.
   */
  fun buildTree(
  list : List<CommentData>,
  commenterMap : Map<String, Commenter>,
  skipId : String? = null,
  ) : List<CommentNode> {
    val roots = mutableListOf<CommentNode>()
    val commentById = HashMap<String, CommentNode>()
    val repliesById = HashMap<String, ArrayList<CommentNode>>()
    // Locale.US keeps date parsing independent of the device locale. The quoted 'Z' is matched as
    // a literal, so the format's time zone is set to UTC explicitly.
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    for (data in list) {
      // A missing commenter aborts the whole build; no partial tree is returned.
      val cr = commenterMap[data.ownerId] ?: throw IllegalStateException("Commenter NOT found")

      val node = CommentNode().apply {
        commenter = cr
        text = data.text
        id = data.id
        status = data.status
        authorName = cr.name
        // HTML is converted only when the plain text is empty, so plain text always wins.
        if (text.isEmpty() && data.htmlText.isNotEmpty()) {
          text = htmlToMarkdown(HtmlCompat.fromHtml(data.htmlText, HtmlCompat.FROM_HTML_MODE_COMPACT))
        }
      }

      commentById[data.id] = node

      when {
        // The skipId node becomes a root even if it carries a replyId, and no parentId is set for
        // it.
        data.isRoot || (skipId != null && data.id == skipId) -> {
          if (data.createdAt.isNotEmpty()) {
            // If parse yields null, the current clock time is used instead of leaving the
            // timestamp unset.
            val d = sdf.parse(data.createdAt) ?: Date(Clock.now())
            node.timestamp = d.time
          }
          repliesById[data.id]?.let { node.replies = it }
          roots.add(node)
        }

        // Reply after this line.
        else -> {
          node.parentId = data.replyId
          val replyId = data.replyId
          // The same ArrayList is stored in repliesById and handed to the parent's replies slot,
          // so siblings added later show up through the parent without reassignment.
          val replies = repliesById[replyId] ?: ArrayList()

          commentById[replyId]?.apply {
            // Depth is set only when the parent was already seen; a reply listed before its parent
            // keeps CommentNode's default depth and is never re-leveled.
            node.depth = depth + 1

            // The parent receives the shared list only when this child is within maxDepth, so a
            // parent whose children are all too deep keeps its earlier replies value.
            if(node.depth <= maxDepth) {
              this.replies = replies
            }
          }

          if (node.depth <= maxDepth) {
            replies.add(node)
            repliesById[replyId] = replies

            // Picks up children that appeared earlier in the list than this node.
            repliesById[node.id]?.let { node.replies = it }
          }
          else {
            CommentLog.logComment("CommentTreeBuilder", "build: filtering out $node")
          }
        }
      }
    }

    return roots
  }

  fun fromResponse(commenter: Commenter, response: CommentResponse): CommentNode {
    return CommentNode().apply {
      this.commenter = commenter
      id = response.id
      text = ""
      if (response.htmlText.isNotEmpty()) {
        text = htmlToMarkdown(HtmlCompat.fromHtml(response.htmlText, HtmlCompat.FROM_HTML_MODE_COMPACT))
      }
      // The timestamp is the time of creation here, not a server time from the response.
      timestamp = TimeUtils.now()
    }

  }

  /**
   * Builds reply nodes anchored to an already-created parent node.
   * The node whose id matches [parent] takes the parent's depth and parent id.
   */
  fun buildReplies(
    parent: CommentNode,
    list: List<CommentData>,
    commenterMap : Map<String, Commenter>,
  ): List<CommentNode> {
    val replyNodes = mutableListOf<CommentNode>()
    val commentById = HashMap<String, CommentNode>()
    val repliesById = HashMap<String, ArrayList<CommentNode>>()
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    for (data in list) {
      val cr = commenterMap[data.ownerId] ?: throw IllegalStateException("Commenter NOT found")

      val node = CommentNode().apply {
        commenter = cr
        text = data.text
        id = data.id
        status = data.status
        authorName = cr.name
        if (text.isEmpty() && data.htmlText.isNotEmpty()) {
          text = htmlToMarkdown(HtmlCompat.fromHtml(data.htmlText, HtmlCompat.FROM_HTML_MODE_COMPACT))
        }
      }

      commentById[data.id] = node

      when {
        // The anchor node copies the given parent's depth and parentId, so its replies continue
        // numbering from parent.depth + 1.
        data.id == parent.id -> {
          node.depth = parent.depth
          node.parentId = parent.parentId
          if (data.createdAt.isNotEmpty()) {
            // An unparseable-to-null date falls back to 0 here, unlike buildTree, which uses the
            // current time.
            node.timestamp = sdf.parse(data.createdAt)?.time ?: 0L
          }
          repliesById[data.id]?.let { node.replies = it }
          replyNodes.add(node)
        }

        else -> {
          node.parentId = data.replyId
          val replyId = data.replyId

          val replies = repliesById[replyId] ?: ArrayList()
          commentById[replyId]?.let {
            node.depth = it.depth + 1
            it.replies = replies
          }

          // buildReplies applies no maxDepth check; every reply is attached.
          replies.add(node)
          repliesById[replyId] = replies

          repliesById[node.id]?.let { node.replies = it }
        }
      }
    }

    return replyNodes
  }

  fun setCommenter(commenter: Commenter) {
    this.commenter = commenter
  }
}
