/*
 * Shows a preference row holding a text and a button whose labels can be set before or after
 * binding. The setters store the value and touch a view only once one is bound. onBindViewHolder
 * copies the stored labels into the newly found views and routes button taps to clickAction.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import yo.app.R

class AlertPreference : Preference {
    /**
     * Runs on each button tap; while null, taps do nothing.
     */
    @JvmField
    var clickAction: (() -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    private var titleText: CharSequence = "[Text]"
    private var titleView: TextView? = null
    private var buttonText: CharSequence = "[Button]"
    private var buttonView: TextView? = null

    private fun onButtonClick(view: View) {
        clickAction?.invoke()
    }

    fun setButtonText(value: CharSequence) {
        buttonText = value
        buttonView?.text = value
    }

    fun setTitleText(value: CharSequence) {
        titleText = value
        titleView?.text = value
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view = holder.itemView
        titleView = (view.findViewById<View> (R.id.text) as TextView).apply {
            text = titleText
        }
        buttonView = (view.findViewById<View> (R.id.button) as TextView).apply {
            text = buttonText
            setOnClickListener(::onButtonClick)
        }
        // Only the button reacts to taps, not the whole row.
        view.isClickable = false
    }
}
