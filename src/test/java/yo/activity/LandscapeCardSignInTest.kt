/*
 * Drives sign-in end to end under Robolectric, which records started activities instead of running
 * them. The card's Login click leaves an intent started for a result. The test finds which
 * activity answers that intent, builds it, types a name into its dialog and hands the recorded
 * result back to the card. It then posts a comment through the card's own field and button,
 * pumping between steps because the card updates asynchronously. The private editText helper
 * searches the dialog's view tree for the name field.
 */
package yo.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.ProgramStart
import testutil.commentTexts
import testutil.commentsLoaded
import testutil.openLandscapeCard
import yo.app.R
import yo.host.HostApplication

/**
 * The card's Login button starts the sign-in, whose account (a name) signs the commenter in on
 * the comments server: Logout shows, and a comment then goes out without asking for a name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LandscapeCardSignInTest {
    @Test
    fun loginSignsInWithTheAccountName() {
        val program = ProgramStart()
        val card = openLandscapeCard(program, "com.yowindow.seaside")
        program.pump { commentsLoaded(card) }
        card.findViewById<View>(R.id.login_button).performClick()

        val started = shadowOf(card).nextStartedActivityForResult
        // The answering activity is resolved through the package manager rather than named, so the
        // test follows whatever the card's intent points at; the !! throws if nothing resolves.
        val answering = card.packageManager.resolveActivity(started.intent, 0)!!.activityInfo.name
        // The activity is built with a copy of the started intent.
        val signIn = Robolectric.buildActivity(Class.forName(answering).asSubclass(Activity::class.java), Intent(started.intent)).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Runs queued main-thread work before the dialog's field is searched.
        shadowOf(Looper.getMainLooper()).idle()
        editText(dialog.window!!.decorView)!!.setText("Bea")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val result = shadowOf(signIn)
        // Delivers the sign-in activity's recorded result code and intent to the card, as the
        // system would return them for the started intent.
        shadowOf(card).receiveResult(started.intent, result.resultCode, result.resultIntent)
        program.pump { card.findViewById<View>(R.id.logout_button).visibility == View.VISIBLE }

        card.findViewById<EditText>(R.id.comment_edit_text).setText("Signed in")
        card.findViewById<View>(R.id.comment_send_button).performClick()
        program.pump { commentTexts(card) == listOf("Signed in") }
        assertEquals(listOf("Signed in"), commentTexts(card))
        program.stubs.stop()
    }

    /**
     * Depth-first search: returns the view itself if it is an EditText, otherwise the first one
     * found among its children in index order, or null.
     */
    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }
}
