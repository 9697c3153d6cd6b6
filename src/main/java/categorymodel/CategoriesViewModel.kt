package categorymodel

import androidx.lifecycle.ViewModel
import items.CategoryItem
import items.LandscapeItem
import organizer.LandscapeOrganizerViewModel
import rs.lib.mp.event.Signal

/**
 * The state of a category's own screen (opened with "more" from the organizer): the category and
 * its landscapes. What the user does there goes back to the organizer through the signals, which
 * the organizer's controller binds.
 */
class CategoriesViewModel : ViewModel() {
    /** The category's rows were changed here (replaces the organizer's row of the same id). */
    @JvmField
    val categoriesChanged = Signal<List<CategoryItem>?>()

    /** A landscape was chosen: the organizer closes with it. */
    @JvmField
    val selectionChanged = Signal<LandscapeItem?>()

    /** The landscape shown as current changed. */
    @JvmField
    val landscapeChanged = Signal<LandscapeItem?>()

    /** The id of the landscape shown as current changed. */
    @JvmField
    val landscapeIdChanged = Signal<String?>()

    /** The category itself changed (its landscapes). */
    @JvmField
    val selectionChangeEvent = Signal<CategoryItem?>()

    var category: CategoryItem? = null
        private set

    var selectedLandscapeId: String? = null
        private set

    /** Reads the category that the organizer put into the screen's arguments. */
    fun start(categoryJson: String?, selectedLandscapeId: String?) {
        category = LandscapeOrganizerViewModel.categoryFromJson(categoryJson)
        this.selectedLandscapeId = selectedLandscapeId
        category?.landscapes?.forEach { it.selected = it.landscapeId == selectedLandscapeId }
    }

    /** A tap on the landscape at [position]: it becomes current and is chosen. */
    fun onItemClick(position: Int) {
        val item = category?.landscapes?.getOrNull(position) ?: return
        if (!item.enabled) return
        selectedLandscapeId = item.landscapeId
        category?.landscapes?.forEach { it.selected = it.landscapeId == item.landscapeId }
        landscapeChanged.dispatch(item)
        landscapeIdChanged.dispatch(item.landscapeId)
        selectionChanged.dispatch(item)
    }

    override fun onCleared() {
        categoriesChanged.clear()
        selectionChanged.clear()
        landscapeChanged.clear()
        landscapeIdChanged.clear()
        selectionChangeEvent.clear()
        super.onCleared()
    }
}
