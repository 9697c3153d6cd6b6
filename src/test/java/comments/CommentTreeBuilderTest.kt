/*
 * Checks how CommentTreeBuilder turns a flat list of comments into a tree. Replies go under the
 * comment whose id equals their replyId, one depth level per step, and roots keep their input
 * order. Author names come from the commenter map by owner id. An optional third argument names a
 * comment that becomes a root although it is a reply. A missing commenter throws
 * IllegalStateException.
 */
package comments

import app.comments.CommentData
import blocklist.Commenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommentTreeBuilderTest {
    private val ann = Commenter().apply { userId = "a"; name = "Ann" }
    private val bob = Commenter().apply { userId = "b"; name = "Bob" }
    private val commenters = mapOf("a" to ann, "b" to bob)

    /**
     * Builds a comment with a fixed text and creation time. replyTo defaults to CommentData.ROOT,
     * which the tests use for top-level comments.
     */
    private fun data(id: String, owner: String, replyTo: String = CommentData.ROOT) = CommentData().apply {
        this.id = id
        ownerId = owner
        text = "text of $id"
        replyId = replyTo
        createdAt = "2024-05-01T10:00:00.000Z"
    }

    @Test
    fun repliesHangUnderTheirCommentsOneLevelDeeperAndRootsKeepTheirOrder() {
        val tree = CommentTreeBuilder().buildTree(
            listOf(data("1", "a"), data("2", "b"), data("1.1", "b", "1"), data("1.1.1", "a", "1.1"), data("1.2", "a", "1")),
            commenters,
        )
        // From the input 1, 2, 1.1, 1.1.1, 1.2, the roots are 1 and 2. Comment 1 gets 1.1 and 1.2
        // at depth 1, and 1.1.1 sits under 1.1 at depth 2.
        assertEquals(listOf("1", "2"), tree.map { it.id })
        val first = tree[0]
        assertEquals(listOf("1.1", "1.2"), first.children.map { it.id })
        assertEquals(listOf(1, 1), first.children.map { it.depth })
        assertEquals("1", first.children[0].parentId)
        val deep = first.children[0].children.single()
        assertEquals("1.1.1", deep.id)
        assertEquals(2, deep.depth)
        // Owner a maps to Ann in the commenter map.
        assertEquals("Ann", deep.authorName)
    }

    @Test
    fun aReplyListedBeforeItsCommentStillHangsUnderIt() {
        // 1.1 comes first in the list yet is still placed under 1, so parenting does not depend on
        // input order.
        val tree = CommentTreeBuilder().buildTree(listOf(data("1.1", "b", "1"), data("1", "a")), commenters)
        assertEquals(listOf("1"), tree.map { it.id })
        assertEquals(listOf("1.1"), tree[0].children.map { it.id })
    }

    @Test
    fun theSkippedCommentIsARootAndACommentWithoutItsCommenterFailsTheTree() {
        // With 1.1 passed as the third argument, it becomes the only root even though its parent 1
        // is absent. 1.1.1 still hangs under it.
        val tree = CommentTreeBuilder().buildTree(listOf(data("1.1", "b", "1"), data("1.1.1", "a", "1.1")), commenters, "1.1")
        assertEquals(listOf("1.1"), tree.map { it.id })
        assertEquals(listOf("1.1.1"), tree[0].children.map { it.id })

        assertThrows(IllegalStateException::class.java) {
            // Owner nobody is not in the map, so building the tree throws.
            CommentTreeBuilder().buildTree(listOf(data("1", "nobody")), commenters)
        }
    }
}
