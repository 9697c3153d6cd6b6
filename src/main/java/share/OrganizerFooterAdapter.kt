/*
 * A one-row adapter whose text follows a ViewState. setState rebinds the row only when the state
 * actually changes, and taps run the setOnClick runnable except while loading.
 */
package share

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import events.ViewState
import i18n.Strings

/** The organizer's last row: "add a landscape", a wait text while loading, or a retry after an error. */
class OrganizerFooterAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var onClick: Runnable? = null
    private var state = ViewState.DEFAULT

    fun setOnClick(value: Runnable) {
        onClick = value
    }

    fun setState(value: ViewState) {
        if (state == value) return
        state = value
        notifyItemChanged(0)
    }

    /**
     * There is exactly one row, at position 0, which setState notifies.
     */
    override fun getItemCount(): Int = 1

    override fun getItemId(position: Int): Long = 1L

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val text = TextView(parent.context)
        text.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        text.gravity = Gravity.CENTER
        // The padding is 32 raw pixels above and below and is not scaled by density.
        text.setPadding(0, 32, 0, 32)
        return object : RecyclerView.ViewHolder(text) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val text = holder.itemView as TextView
        text.text = when (state) {
            ViewState.PROGRESS -> Strings.get("Please wait...")
            ViewState.ERROR -> Strings.get("Error") + ". " + Strings.get("Retry")
            ViewState.DEFAULT -> Strings.get("Add landscape") + "..."
        }
        // The state is read at tap time, so a tap during loading does nothing; onClick stays null
        // until set.
        text.setOnClickListener { if (state != ViewState.PROGRESS) onClick?.run() }
    }
}
