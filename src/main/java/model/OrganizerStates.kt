package model

import events.DialogEvent
import items.LandscapeItem

/*
 * The states of the landscape organizer's parts that its screen draws.
 */

/** One action of the selected landscape, as an icon or a text item in the toolbar. */
class ActionButtonState(@JvmField val id: Int, @JvmField val isIcon: Boolean)

/** The actions offered for the selected landscape. */
class LandscapeActionsState {
    @JvmField
    var isVisible = false

    @JvmField
    val buttons = Buttons()

    class Buttons {
        private val list = ArrayList<ActionButtonState>()

        fun getItems(): List<ActionButtonState> = list

        fun add(button: ActionButtonState) {
            list.add(button)
        }

        fun clear() {
            list.clear()
        }
    }
}

/** The section of the selected landscape: the landscape and its actions. */
class LandscapeSectionState(private val selectedItem: LandscapeItem?, private val actionsState: LandscapeActionsState) {
    fun getSelectedItem(): LandscapeItem? = selectedItem

    fun getActionsState(): LandscapeActionsState = actionsState

    override fun toString(): String = "LandscapeSectionState(selected=${selectedItem?.landscapeId})"
}

/** A category row changed: redraw it ([updated]), drop it ([removed]), or only its items. */
class CategoryState(@JvmField val categoryId: String) {
    @JvmField
    var updated = false

    @JvmField
    var removed = false

    /** The item to scroll to after the redraw, -1 for none. */
    @JvmField
    var selectedIndex = -1
}

/** Item [position] of category [categoryId] changed ([updated]) or was [removed]. */
class ItemChangeEvent(private val categoryId: String, @JvmField val position: Int, @JvmField val item: LandscapeItem) {
    @JvmField
    var updated = false

    @JvmField
    var removed = false

    fun getCategoryId(): String = categoryId
}

/** The "create landscape" row: whether it is offered and whether to scroll it into view. */
class CreateLandscapeState {
    @JvmField
    var enabled = true

    @JvmField
    var scrollIntoView = false

    @JvmField
    var showcaseVisible = false
}

/** Open the "create landscape" dialog. */
class CreateLandscapeEvent(@JvmField val dialog: DialogEvent)

/** The dialog that offers to unlock a landscape, with its text. */
class UnlockDialogState(isVisible: Boolean, @JvmField val content: String?) : DialogEvent(isVisible)
