package views

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import app.ui.controls.BaseViewHolder
import app.ui.controls.ModelViewHolder
import items.CategoryItem
import items.LandscapeItem
import organizer.LandscapeItemListener

/**
 * A toolbar's navigation button: goes back as the system back button does, through the activity's
 * own back handling (the main screen's closes an organizer shown over it).
 */
class BackClickListener(private val activity: AppCompatActivity) : View.OnClickListener {
    @Suppress("DEPRECATION")
    override fun onClick(v: View?) {
        activity.onBackPressed()
    }
}

/** The actions offered for the selected landscape: [onAction] with the action's id, or none. */
interface ActionsCallback {
    fun onAction(action: Int)

    fun onCancel()
}

/** A placeholder row while a category loads, as high as the landscape items. */
class StubViewHolder(itemView: View, itemSize: Int) : BaseViewHolder(itemView) {
    init {
        itemView.minimumHeight = itemSize
    }

    /** The stub row's kind in the organizer's list. */
    override fun getItemCount(): Int = 4

    companion object {
        /** A plain square view of [itemSize] px. */
        @JvmStatic
        fun createView(itemSize: Int, parent: ViewGroup): View {
            val view = View(parent.context)
            view.layoutParams = ViewGroup.LayoutParams(itemSize, itemSize)
            view.setBackgroundColor(0x22000000)
            return view
        }
    }
}

/** A landscape item that is not loaded yet: an empty square that still takes a tap. */
class StubLandscapeViewHolder(itemView: View, private val listener: LandscapeItemListener) : ModelViewHolder(itemView) {
    override fun bindModel(position: Int, categoryViewItem: CategoryItem, item: LandscapeItem) {
        itemView.setOnClickListener { listener.onItemClick(bindingAdapterPosition, item) }
    }
}
