/*
 * EditText that offers the release of the back key to a listener before the IME handles it.
 */
package yo.lib.mp.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

class EditTextWithBackListener(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    private var imeBackListener: ImeBackListener? = null
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Only the back key's ACTION_UP reaches the listener, and a true return consumes the
        // event; otherwise the event goes to super.dispatchKeyEvent and its result is returned.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) if (imeBackListener != null) if (imeBackListener!!.onImeBack(this, text.toString())) return true
        return super.dispatchKeyEvent(event)
    }

    fun setOnEditTextImeBackListener(listener: ImeBackListener?) {
        imeBackListener = listener
    }

    abstract class ImeBackListener {
        abstract fun onImeBack(ctrl: EditTextWithBackListener, text: String): Boolean
    }
}
