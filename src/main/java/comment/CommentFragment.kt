/*
 * Drives a comment reply panel over a darkening overlay. setupView must run before anything else,
 * because it creates the binding, hooks the shared view model's status callback and installs the
 * focus, text, IME-back and send listeners. show stores the target node, fills the optional
 * header, opens the panel and raises the keyboard, and hide reverses each of those steps. Send
 * passes the trimmed text and target to the view model. Its PROGRESS status locks input, SUCCESS
 * closes the panel and ERROR shows a toast.
 */
package comment

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.comments2.CommentNode
import app.comments2.CommentsViewModel
import i18n.Strings
import comments.LoadState as RequestStatus
import ui.ViewUtils
import yo.lib.mp.ui.view.EditTextWithBackListener

class CommentFragment : Fragment() {
    /**
     * ARGB string with alpha 0x66 over black, used as the overlay tint while the editor is focused
     * or busy.
     */
    private val WHITE_COLOR = "#66000000"
    private val TRANSPARENT_COLOR = "#00000000"
    private lateinit var binding: CommentBinding
    /**
     * Null until setupView runs; every call through it is skipped while null.
     */
    private var viewModel: CommentsViewModel? = null
    private var target: CommentNode? = null
    /**
     * Set true by show and false by hide.
     */
    var isOpen = false
        private set
    val isPanelVisible: Boolean
        get() = ViewUtils.isVisible(binding.panel)
    /**
     * Visibility listener is called when comment panel is shown or hidden.
     */
    var visibilityListener: ((isHidden: Boolean) -> Unit)? = null

    private fun onFocusChanged(v: View, hasFocus: Boolean) {
        // The overlay stays transparent unless the editor has focus or progress is showing. The
        // touch listener is only installed in that branch and is never removed, so later overlay
        // taps keep going to handleBackPressed.
        var color = Color.parseColor(TRANSPARENT_COLOR)
        if (hasFocus || ViewUtils.isVisible(binding.progress)) {
            color = Color.parseColor(WHITE_COLOR)
            binding.overlay.setOnTouchListener { v, e -> onTouch(v, e) }
        }
        binding.overlay.setBackgroundColor(color)
    }

    private fun onTouch(v: View, event: MotionEvent): Boolean {
        return handleBackPressed()
    }

    private fun onSendClick(v: View) {
        val text: Editable? = binding.editText.text
        // Leading and trailing whitespace is dropped, so "  hi " is sent as "hi".
        val s: String = "" + (text?.trim())
        // Throws if show was given a null target. The panel only closes when the view model later
        // reports SUCCESS.
        viewModel?.replyToComment(s, target ?: throw IllegalStateException("Required value was null."))
    }

    /**
     * Hides the open panel. Returns true when the touch is consumed.
     */
    private fun handleBackPressed(): Boolean {
        // disable closing panel while in progress
        if (ViewUtils.isVisible(binding.progress)) return true
        // Closing a visible panel consumes the event. Returning false leaves it for the caller.
        if (binding.panel.visibility == View.VISIBLE) {
            hide()
            return true
        }
        return false
    }

    fun hide() {
        // Clearing focus fires onFocusChanged, which may re-tint the overlay if progress is
        // visible; the explicit transparent color below overrides that.
        binding.editText.clearFocus()
        val binding = binding
        val inputMethodManager = binding.editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val editText = binding.editText
        inputMethodManager.hideSoftInputFromWindow(editText.windowToken, 0)
        binding.panel.visibility = View.GONE
        binding.overlay.setBackgroundColor(Color.parseColor(TRANSPARENT_COLOR))
        isOpen = false
        // The listener receives true, meaning the panel is now hidden.
        visibilityListener?.let { it(true) }
    }

    fun setupView(view: ViewGroup) {
        val owner = requireActivity()
        // Scoped to the parent fragment, so the model is shared with it; requireParentFragment
        // throws when there is no parent.
        viewModel = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)
        // Set before binding is assigned, but binding is only read when the callback is invoked;
        // onDestroyView clears it.
        viewModel?.onSignInStatus = { status ->
            val isProgress = status == RequestStatus.PROGRESS
            ViewUtils.setVisible(binding.progress, isProgress)
            ViewUtils.setVisible(binding.sendButton, !isProgress)
            binding.editText.isEnabled = !isProgress
            if (status == RequestStatus.SUCCESS) {
                hide()
            }
            if (status == RequestStatus.ERROR) {
                Toast.makeText(owner, "Error", Toast.LENGTH_LONG).show()
            }
        }
        // binding is lateinit, so show, hide or isPanelVisible called before this point throw.
        binding = CommentBinding(view)
        binding.editText.setOnFocusChangeListener { v, b -> onFocusChanged(v, b) }
        binding.editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Send is enabled only for non-blank text; "   " trims to length 0 and keeps it
            // disabled.
            override fun onTextChanged(edited: CharSequence?, start: Int, before: Int, count: Int) {
                edited ?: return
                val text = edited.trim()
                binding.sendButton.isEnabled = text.length > 0
            }
        })

        binding.editText.setOnEditTextImeBackListener(object : EditTextWithBackListener.ImeBackListener() {
            override fun onImeBack(ctrl: EditTextWithBackListener, text: String): Boolean {
                hide()
                return false
            }
        })

        binding.sendButton.setOnClickListener { view: View -> onSendClick(view) }
        // Initial state checks the untrimmed length; null text gives false.
        binding.sendButton.isEnabled = binding.editText.text?.let { edited ->
            edited.length > 0
        } ?: false

    }

    /**
     * A null target is accepted here, but sending then throws in onSendClick.
     */
    fun show(target: CommentNode?, text: String?) {
        val context = requireContext()
        this.target = target
        // Null or empty text hides both the header and the title view.
        val hasText = text?.isNotEmpty() ?: false
        ViewUtils.setVisible(binding.header, hasText)
        ViewUtils.setVisible(binding.titleView, hasText)
        if (hasText) {
            binding.header.text = text
        }
        binding.panel.visibility = View.VISIBLE
        // Clearing the field fires the text watcher, which disables send until new text is typed.
        binding.editText.setText("")
        // Gaining focus runs onFocusChanged, which tints the overlay and arms its touch listener.
        binding.editText.requestFocus()
        binding.editText.hint = Strings.translate("Add a comment")
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val editText = binding.editText
        // 1 is InputMethodManager.SHOW_IMPLICIT.
        inputMethodManager.showSoftInput(editText, 1)
        isOpen = true
        visibilityListener?.let { it(false) }
    }

    override fun onDestroyView() {
        // Dropping both callbacks keeps them from touching the binding once the view is gone.
        viewModel?.onSignInStatus = null
        visibilityListener = null
        super.onDestroyView()
    }


    companion object {
    }

}
