/*
 * Posts a comment and picks Reply on the comment at position 0. The test waits for the reply panel
 * to show before typing into it and sending. The list is then polled until it holds two entries.
 */
package yo.activity

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.chooseCommentAction
import testutil.commentTexts
import testutil.openLandscapeCard
import testutil.postComment
import yo.app.R
import yo.host.HostApplication

/** "Reply" on a comment of the card opens the reply panel; the reply is listed under the comment. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LandscapeCommentReplyTest {
    @Test
    fun aReplyIsListedUnderItsComment() {
        val program = ProgramStart()
        val card = openLandscapeCard(program, "com.yowindow.seaside")
        postComment(program, card, "Lovely waves", "Ann")
        program.pump { commentTexts(card).isNotEmpty() }

        chooseCommentAction(program, card, 0, "Reply")
        val panel = card.findViewById<View>(R.id.panel)
        // The panel view is looked up before the Reply action takes effect; pump waits for it to
        // become visible.
        program.pump { panel.visibility == View.VISIBLE }
        card.findViewById<EditText>(R.id.editText).setText("Thank you")
        card.findViewById<View>(R.id.sendButton).performClick()
        program.pump { commentTexts(card).size == 2 }
        // The reply follows its comment, and commentTexts reports its text with two leading
        // spaces.
        assertEquals(listOf("Lovely waves", "  Thank you"), commentTexts(card))
        // the panel closes once the reply is in
        assertEquals(View.GONE, panel.visibility)
        program.stubs.stop()
    }
}
