/*
 * Posts a comment as "Ann" and picks Delete from the actions of the comment at list position 0. It
 * then waits for the card's list to empty. A second card for the same landscape then loads from
 * the server, showing that the deletion held there and not only in the first card's list.
 */
package yo.activity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.chooseCommentAction
import testutil.commentTexts
import testutil.commentsLoaded
import testutil.openLandscapeCard
import testutil.postComment
import yo.host.HostApplication

/** Its author deletes a comment from the card: it leaves the list and the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LandscapeCommentDeleteTest {
    @Test
    fun theAuthorDeletesHisComment() {
        val program = ProgramStart()
        val card = openLandscapeCard(program, "com.yowindow.seaside")
        postComment(program, card, "Typo here", "Ann")
        program.pump { commentTexts(card).isNotEmpty() }

        chooseCommentAction(program, card, 0, "Delete")
        program.pump { commentTexts(card).isEmpty() }
        assertEquals(emptyList<String>(), commentTexts(card))
        // a card opened later reads no comment back
        val later = openLandscapeCard(program, "com.yowindow.seaside")
        // Waits on commentsLoaded rather than a non-empty list, since the expected list is empty.
        program.pump { commentsLoaded(later) }
        assertEquals(emptyList<String>(), commentTexts(later))
        program.stubs.stop()
    }
}
