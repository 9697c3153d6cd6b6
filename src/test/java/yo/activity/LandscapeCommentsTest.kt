package yo.activity

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.commentTexts
import testutil.openLandscapeCard
import testutil.postComment
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.landscape.card.LandscapeCardActivity

/**
 * A comment written on a landscape's card reaches the comments server (after the commenter gives
 * a name), shows in the card's list, and is read back by a card opened later.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LandscapeCommentsTest {
    @Test
    fun aPostedCommentIsListedAndReadBack() {
        val program = ProgramStart()
        val card = openLandscapeCard(program, "com.yowindow.seaside")
        postComment(program, card, "Lovely waves", "Ann")
        program.pump { commentTexts(card) == listOf("Lovely waves") }
        assertEquals(listOf("Lovely waves"), commentTexts(card))

        val later = openLandscapeCard(program, "com.yowindow.seaside")
        program.pump { commentTexts(later).isNotEmpty() }
        assertEquals(listOf("Lovely waves"), commentTexts(later))

        // Recreated (a turn of the device), a card lists on; the list from before the turn is let
        // go and takes no more of its comments.
        val turned = Robolectric.buildActivity(LandscapeCardActivity::class.java, later.intent).setup()
        program.pump { commentTexts(turned.get()).isNotEmpty() }
        val oldList = turned.get().findViewById<RecyclerView>(R.id.recycler_view).adapter!!
        val oldCount = oldList.itemCount
        turned.recreate()
        program.pump { commentTexts(turned.get()).isNotEmpty() }
        turned.get().findViewById<EditText>(R.id.comment_edit_text).setText("Calm today")
        turned.get().findViewById<View>(R.id.comment_send_button).performClick()
        program.pump { commentTexts(turned.get()).size == 2 }
        assertEquals(listOf("Lovely waves", "Calm today"), commentTexts(turned.get()))
        assertEquals(oldCount, oldList.itemCount)
        program.stubs.stop()
    }
}
