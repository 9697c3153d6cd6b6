/*
 * Sizes the landscape organizer's squares from the display metrics and builds its toolbar items
 * from landscape action ids, titling each through titleOf. addIconItem and addTextItem append an
 * item after those already in the menu; applyStyle later fills any empty title from the same id
 * table.
 */
package menus

import android.app.Activity
import android.content.Context
import android.view.Menu
import android.view.MenuItem
import i18n.Strings
import model.LandscapeActionsState

/** The size of a landscape's square in the organizer's rows: a third of the screen's short side, 96..200 dp. */
class ItemSizeCalculator {
    companion object {
        @JvmStatic
        fun calculate(activity: Activity): Int {
            val metrics = activity.resources.displayMetrics
            val shortSide = minOf(metrics.widthPixels, metrics.heightPixels)
            val min = (96 * metrics.density).toInt()
            val max = (200 * metrics.density).toInt()
            // With a 1080 px short side at density 3, 360 px lies in 288..600 and stays; at
            // density 1 the bounds are 96..200, so it is capped to 200.
            return (shortSide / 3).coerceIn(min, max)
        }
    }
}

/** The toolbar items of a landscape's actions. */
class LandscapeMenuHelper {
    companion object {
        /** The shown title of a landscape action. */
        @JvmStatic
        fun titleOf(id: Int): String = when (id) {
            1 -> Strings.get("Card")
            2 -> Strings.get("Surprise")
            16 -> Strings.get("Share")
            else -> Strings.get("Action")
        }

        @JvmStatic
        fun addIconItem(context: Context, menu: Menu, state: LandscapeActionsState, id: Int): MenuItem {
            // Using menu.size() as the order puts each new item after the ones added before it.
            val item = menu.add(Menu.NONE, id, menu.size(), titleOf(id))
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return item
        }

        @JvmStatic
        fun addTextItem(context: Context, menu: Menu, state: LandscapeActionsState, id: Int): MenuItem {
            val item = menu.add(Menu.NONE, id, menu.size(), titleOf(id))
            // WITH_TEXT shows the title beside the icon when there is room.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT or MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return item
        }

        /** Every item shows its title. */
        @JvmStatic
        fun applyStyle(menu: Menu) {
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                if (item.title.isNullOrEmpty()) item.title = titleOf(item.itemId)
            }
        }
    }
}
