package comments

import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.comments2.CommentsViewModel
import i18n.Strings
import yo.app.R

/** The card's field for a new comment: the text goes to the comments with its send button. */
class CommentEditFragment : Fragment() {
    private var section: View? = null

    /** Runs the field of [section] now, or once the card has attached this fragment. */
    fun attachTo(section: View) {
        if (this.section === section) return
        this.section = section
        if (isAdded) bind(section)
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        section?.let { bind(it) }
    }

    private fun bind(section: View) {
        val viewModel = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)
        val edit = section.findViewById<EditText>(R.id.comment_edit_text)
        val send = section.findViewById<View>(R.id.comment_send_button)
        edit.hint = Strings.get("Add a comment")
        send.setOnClickListener {
            val text = edit.text.toString().trim()
            if (text.isNotEmpty()) viewModel.submitComment(text)
        }
        viewModel.onStatusChange = { status ->
            send.isEnabled = status != LoadState.PROGRESS
            if (status == LoadState.SUCCESS) edit.setText("")
            if (status == LoadState.ERROR) Toast.makeText(section.context, Strings.get("Error"), Toast.LENGTH_LONG).show()
        }
    }
}
