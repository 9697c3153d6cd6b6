package organizer

import android.view.View
import android.widget.ImageView
import items.LandscapeItem
import landscape.CategoryActionsCallback
import model.CreateLandscapeState

/**
 * Where a category row's scroll should go: the row [categoryId], its item [itemIndex], whether
 * the category list scrolls too ([scrollCategory], [centered]) and whether now or after layout.
 */
class ScrollState(@JvmField val categoryId: String, @JvmField val itemIndex: Int) {
    @JvmField
    var scrollCategory = false

    @JvmField
    var centered = false

    @JvmField
    var immediate = false

    override fun toString(): String = "ScrollState(categoryId=$categoryId, itemIndex=$itemIndex, centered=$centered)"
}

/** The landscape items of the organizer's rows report here. */
interface LandscapeItemListener {
    fun onItemClick(position: Int, item: LandscapeItem)

    fun onItemLongClick(position: Int, item: LandscapeItem): Boolean

    fun onItemSecondaryClick(item: LandscapeItem)

    /** The item is shown in a row (bound to a view). */
    fun onBind(item: LandscapeItem)

    /** The item's thumbnail is wanted in [view]. */
    fun onThumbnailRequested(position: Int, item: LandscapeItem, view: ImageView)
}

/** The item of the "random landscape" row was tapped. */
interface RandomCategoryListener {
    fun onRandomItemClick(position: Int, item: LandscapeItem)
}

/** The "create landscape" row: its buttons, its state and the tip that points at it. */
interface CreateLandscapeListener {
    fun getState(): CreateLandscapeState?

    fun onPrimaryAction()

    fun onSecondaryAction()

    fun onTertiaryAction()

    fun showShowcase(view: View)

    fun hideShowcase()
}

/**
 * The edit buttons of an editable category row: edit and done, and its actions view's add and
 * restore, which do nothing unless the organizer takes them (it takes both).
 */
abstract class CategoryActionsListener : CategoryActionsCallback {
    abstract fun onEditClick()

    abstract fun onDoneClick()

    override fun onAdd() {}

    override fun onRestore() {}
}
