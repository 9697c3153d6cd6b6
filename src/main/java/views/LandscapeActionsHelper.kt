/*
 * Keeps one action mode in step with the latest state. update() starts the mode, refreshes its
 * menu through invalidate(), or finishes it. The mode callback rebuilds the menu from the state's
 * buttons and passes clicks on. The finishing flag tells a close made here from any other, so only
 * the other reaches onCancel. destroy() drops the mode, the callback and the activity.
 */
package views

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import menus.LandscapeMenuHelper
import model.LandscapeActionsState

/**
 * Shows the actions of the selected landscape as the activity's action mode while the state is
 * visible; a chosen action goes to the callback, and closing the mode cancels.
 */
class LandscapeActionsHelper(private var activity: AppCompatActivity?) {
    private var callback: ActionsCallback? = null
    private var actionMode: ActionMode? = null
    private var state: LandscapeActionsState? = null
    /**
     * True only while finish() is closing the mode, so onDestroyActionMode reports no cancel.
     */
    private var finishing = false

    fun setCallback(value: ActionsCallback?) {
        callback = value
    }

    fun update(state: LandscapeActionsState?) {
        this.state = state
        if (state == null || !state.isVisible) {
            finish()
            return
        }
        val mode = actionMode
        if (mode != null) {
            // invalidate() makes the running mode call onPrepareActionMode again, rebuilding the
            // menu from the new state.
            mode.invalidate()
            return
        }
        // Stays null after destroy(), since the activity is gone.
        actionMode = activity?.startSupportActionMode(modeCallback)
    }

    private fun finish() {
        val mode = actionMode ?: return
        finishing = true
        mode.finish()
        finishing = false
        actionMode = null
    }

    fun destroy() {
        finish()
        callback = null
        activity = null
    }

    private val modeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Cleared first because every prepare rebuilds the whole menu; a null state leaves it
            // empty.
            menu.clear()
            val buttons = state?.buttons?.getItems() ?: return true
            for (button in buttons) {
                val item = menu.add(Menu.NONE, button.id, menu.size(), LandscapeMenuHelper.titleOf(button.id))
                item.setShowAsAction(if (button.isIcon) MenuItem.SHOW_AS_ACTION_IF_ROOM else MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            }
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            callback?.onAction(item.itemId)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            // A close not started by finish() counts as a cancel.
            if (!finishing) callback?.onCancel()
        }
    }
}
