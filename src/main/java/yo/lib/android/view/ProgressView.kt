/*
 * A FrameLayout overlay with progress text and a cancel button that can be hidden. It consumes
 * every touch except those that land inside the button's visible rect, so the content underneath
 * cannot be used while it is shown. A click on the button dispatches onCancel, and that signal's
 * listeners are cleared when the view leaves the window.
 */
package yo.lib.android.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import rs.lib.mp.event.Signal
import i18n.Strings
import res.R

class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), View.OnTouchListener {
    @JvmField
    var onCancel = Signal()
    private var progressText: TextView
    private var cancelButton: Button
    private val cancelButtonRect = Rect()

    init {
        LayoutInflater.from(context).inflate(R.layout.progress_view, this, true)
        // Together with onTouchEvent, this makes the overlay consume every touch it receives.
        setOnTouchListener(this)
        setBackgroundColor(ContextCompat.getColor(context, R.color.progress_background))
        progressText = findViewById(R.id.progress_text)
        cancelButton = findViewById(R.id.cancel_button)
        cancelButton.text = Strings.get("Cancel")
        cancelButton.setClickable(true)
        cancelButton.setOnClickListener(OnClickListener { onCancel.dispatch() })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Listeners must be added again if the same view is attached a second time.
        onCancel.clear()
    }

    // Touches on the cancel button pass through, all others are intercepted
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The rect is refreshed on every event, so it follows the button's current position.
        cancelButton.getGlobalVisibleRect(cancelButtonRect)
        // Returning true takes the gesture away from the children; touches inside the rect reach
        // the button.
        return !cancelButtonRect.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return true
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }

    fun setCancelable(value: Boolean) {
        cancelButton.visibility = if (value) View.VISIBLE else View.GONE
        // Installs the same dispatching click listener again, whatever the value is.
        cancelButton.setOnClickListener(OnClickListener { onCancel.dispatch() })
    }

    fun setText(text: String?) {
        progressText.text = text
    }
}
