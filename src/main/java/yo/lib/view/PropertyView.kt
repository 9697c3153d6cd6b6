package yo.lib.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A settings row: a title over a summary, clicked as a whole. The summary view is handed out so
 * callers can style it.
 */
open class PropertyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    private val titleView = TextView(context)
    val summary = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        addView(titleView)
        addView(summary)
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setSummary(text: CharSequence?) {
        summary.text = text
    }

    fun setTopBottomPadding(padding: Int) {
        setPadding(paddingLeft, padding, paddingRight, padding)
    }
}
