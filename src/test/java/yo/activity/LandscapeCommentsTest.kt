package yo.activity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.commentTexts
import testutil.openLandscapeCard
import testutil.postComment
import yo.host.HostApplication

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
        program.stubs.stop()
    }
}
