/*
 * Shows a popup of up to four location actions anchored to a view and reports the chosen one as an
 * index on controller. show inflates the menu, hides entries with no matching MenuItemModel, fills
 * the rest with names and icons, and opens a MenuPopupHelper. Closing the popup, by dismiss or by
 * the user, runs onDismissed, which resets popupMenu and shown together and fires dismissed.
 */
package app.flags

import android.app.Activity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import core.Logger
import res.DrawableIds
import res.MenuIds
import res.ViewIds
import rs.lib.mp.event.Signal
import signal.IntSignal

class LocationMenuController {
    /**
     * itemId doubles as the item's position in the inflated menu, because show passes it to
     * menu.getItem.
     */
    class MenuEntry(
        var itemId: Int,
        var iconRes: Int,
    )

    private val menuItems =
        listOf(
            MenuEntry(0, DrawableIds.iconA),
            MenuEntry(1, DrawableIds.iconB),
            MenuEntry(2, DrawableIds.iconC),
            MenuEntry(3, DrawableIds.iconD),
        )

    private var popupMenu: MenuPopupHelper? = null

    private var shown = false

    val dismissed = Signal()

    @JvmField
    val controller = IntSignal()

    /**
     * Maps a clicked item's resource id to position 0–3, e.g. ViewIds.itemC gives 2; any other id
     * throws IllegalArgumentException.
     */
    private fun indexOfItem(itemId: Int): Int {
        val i =
            if (itemId == ViewIds.itemA) {
                0
            } else if (itemId == ViewIds.itemB) {
                1
            } else if (itemId == ViewIds.itemC) {
                2
            } else if (itemId == ViewIds.itemD) {
                3
            } else {
                throw IllegalArgumentException("Invalid arg " + itemId)
            }
        return i
    }

    /**
     * Returning true tells PopupMenu the click was handled.
     */
    private fun onItemSelected(item: MenuItem): Boolean {
        val i = indexOfItem(item.itemId)
        controller.dispatch(i)
        return true
    }

    private fun onDismissed() {
        Logger.info(TAG, "onDismiss")
        controller.clear()
        shown = false
        popupMenu = null
        dismissed.dispatch()
    }

    /**
     * Closing the helper fires its dismiss listener, so onDismissed does the cleanup; with no
     * popup open this does nothing.
     */
    fun dismiss() {
        val helper = popupMenu
        helper?.dismiss()
    }

    fun clearSelection() {
        controller.clear()
    }

    fun show(
        activity: Activity,
        anchor: View,
        menuViewModel: List<MenuItemModel>,
    ) {
        // A popup that is already open makes a second call a no-op.
        if (popupMenu != null) return

        if (shown) {
            throw IllegalStateException("Already shown")
        }

        val popup = PopupMenu(activity, anchor)
        popup.inflate(MenuIds.menu)
        val menu = popup.menu

        for (e in menuItems) {
            val vm = menuViewModel.firstOrNull({ it.id == e.itemId })
            menu.getItem(e.itemId).setVisible(vm != null)
            if (vm == null) continue

            menu.getItem(e.itemId).setTitle(vm.name)
            menu.getItem(e.itemId).setIcon(ContextCompat.getDrawable(activity, e.iconRes))
        }
        // With an empty list nothing opens and popupMenu stays null, so a later call can still
        // show the menu.
        if (menuViewModel.isEmpty()) return
        popup.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener(::onItemSelected))

        val menuBuilder = popup.menu as MenuBuilder

        val popupMenu = MenuPopupHelper(activity, menuBuilder, anchor)
        // Makes the helper draw the icons set above.
        popupMenu.setForceShowIcon(true)

        popupMenu.setOnDismissListener({ onDismissed() })

        popupMenu.show()
        this.popupMenu = popupMenu
        shown = true
    }

    companion object {
        private const val TAG = "LocationMenuController"
    }
}
