/*
 * Drives one started program through three cards opened on the same landscape id and then through
 * the blocked-accounts screen, so comments posted from one card are expected on the next. Each
 * step waits with program.pump on a visible condition before acting, because posting, blocking and
 * unblocking finish asynchronously. The order matters: the later cards prove the block and the
 * unblock only if the earlier steps were stored.
 */
package yo.activity

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.ProgramStart
import testutil.chooseCommentAction
import testutil.commentTexts
import testutil.openLandscapeCard
import testutil.postComment
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.options.comments.BlockedCommentersActivity

/**
 * A commenter blocks another from the card: the other's comments leave his list. The settings'
 * list of blocked accounts names the blocked one, and unblocking him there brings his comments
 * back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class CommenterBlockTest {
    @Test
    fun aBlockedCommentersCommentsHideUntilHeIsUnblocked() {
        val program = ProgramStart()
        val bobs = openLandscapeCard(program, "com.yowindow.seaside")
        // Bob posts first and then logs out, so the next card posts as a different commenter; the
        // pump makes sure his comment is listed before the logout.
        postComment(program, bobs, "Bob was here", "Bob")
        program.pump { commentTexts(bobs).isNotEmpty() }
        bobs.findViewById<View>(R.id.logout_button).performClick()

        val card = openLandscapeCard(program, "com.yowindow.seaside")
        postComment(program, card, "Hello", "Ann")
        // Two comments means both Bob's and Ann's are listed; index 0 then targets Bob's, the
        // older one, as the final order "Bob was here", "Hello" confirms.
        program.pump { commentTexts(card).size == 2 }
        chooseCommentAction(program, card, 0, "Block Bob")
        // Blocking asks for confirmation; its positive button confirms, and the list is pumped
        // until only Ann's comment remains.
        program.pump { (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        program.pump { commentTexts(card) == listOf("Hello") }
        assertEquals(listOf("Hello"), commentTexts(card))

        // This screen is built apart from the main activity and fills its list asynchronously, so
        // the pump waits for both an adapter count of 1 and a laid-out child before row 0 is read.
        val blocked = Robolectric.buildActivity(BlockedCommentersActivity::class.java).setup().get()
        val list = blocked.findViewById<RecyclerView>(R.id.list)
        program.pump { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals("Bob", row.findViewById<android.widget.TextView>(R.id.text).text.toString())
        row.findViewById<View>(R.id.button).performClick()
        program.pump { list.adapter!!.itemCount == 0 }
        assertEquals(0, list.adapter!!.itemCount)

        // A freshly opened card reloads the comments, so Bob's comment comes back ahead of Ann's,
        // in posting order.
        val later = openLandscapeCard(program, "com.yowindow.seaside")
        program.pump { commentTexts(later).size == 2 }
        assertEquals(listOf("Bob was here", "Hello"), commentTexts(later))
        program.stubs.stop()
    }
}
