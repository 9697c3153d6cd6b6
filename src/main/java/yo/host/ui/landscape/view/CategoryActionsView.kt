/*
 * Shows a category's Restore and Add buttons, plus a divider when both apply, and forwards their
 * clicks to a CategoryActionsCallback. The layout is inflated in init. bind must run before any
 * button update, because it sets the lateinit item that updateButtons reads. Buttons are looked up
 * with findViewById on every access, so after rebuild swaps the layout they resolve to the new
 * views, which need bind again. Detaching from the window drops both the listener and the
 * callback.
 */
package yo.host.ui.landscape.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import landscape.CategoryActionsCallback
import res.R

import com.google.android.material.button.MaterialButton

import ui.ViewUtils
import i18n.Strings
import items.CategoryItem

class CategoryActionsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    var listener: (() -> Unit)? = null
    private lateinit var item: CategoryItem
    private var index = -1
    private var callback: CategoryActionsCallback? = null

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.category_actions, this, true)
    }

    private fun onRestoreClick(callback: CategoryActionsCallback, view: View?) {
        callback.onRestore()
    }

    private fun onAddClick(callback: CategoryActionsCallback, view: View?) {
        callback.onAdd()
    }

    private fun inflateLayout() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.category_actions, this, true)
    }

    /**
     * The !! makes any access throw if the current layout lacks this view.
     */
    val edit: MaterialButton
        get() = findViewById<MaterialButton?>(R.id.edit)!!

    private val add: MaterialButton
        get() = findViewById<MaterialButton>(R.id.add)!!

    /**
     * Nullable, unlike the buttons, so a layout without a divider still works.
     */
    private val categoryButtonsDivider: View?
        get() = findViewById<View?>(R.id.categoryButtonsDivider)

    private val find: MaterialButton
        get() = findViewById<MaterialButton>(R.id.find)!!

    private fun updateButtons() {
        // If adding is possible, a hidden restore button keeps its space (INVISIBLE); otherwise it
        // is removed (GONE). Add is disabled, not hidden, when canAdd is false.
        val invisibleCheap = if (item!!.canAdd) android.view.View.INVISIBLE else android.view.View.GONE
        find!!.setVisibility(if (item!!.canRestore) android.view.View.VISIBLE else invisibleCheap)
        ViewUtils.setEnabled(add!!, item!!.canAdd)
    }

    fun clearListeners() {
        listener = null
        this.callback = null
    }

    override fun onDetachedFromWindow() {
        clearListeners()
        super.onDetachedFromWindow()
    }

    /**
     * Click handlers, texts and icons are lost with the old views until bind runs again.
     */
    fun rebuild() {
        this.removeAllViews()
        inflateLayout()
    }

    fun bind(index: Int, categoryItem: CategoryItem, callback: CategoryActionsCallback) {
        this.index = index
        this.item = categoryItem
        this.callback = callback

        val categoryButtonsDivider = this.categoryButtonsDivider
        // Hidden first so a reused view does not keep a divider shown by an earlier binding with
        // both actions.
        categoryButtonsDivider?.setVisibility(GONE)

        updateButtons()

        // Labels are localized and set anew on each bind, so they follow the current language.
        find.setOnClickListener(){ view: View? -> onRestoreClick(callback, view) }
        find.setText(Strings.localize("Restore") + "...")
        find.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_restore))

        add.setOnClickListener(){ view: View? -> onAddClick(callback, view) }
        add.setText(Strings.localize("Add") + "...")
        add.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_add))

        if (categoryItem.canAdd && categoryItem.canRestore) {
            this.categoryButtonsDivider?.setVisibility(VISIBLE)
        }
    }
}
