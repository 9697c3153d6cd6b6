/*
 * Keeps a support action mode in step with an ActionModeState. onActionModeStateChanged starts the
 * mode when the state turns active, refreshes its menu while it stays active, and finishes it when
 * it turns inactive. The mode callback inflates the menu, stores the live mode, and on prepare
 * shows and titles four items from the state's flags. Clicks, mapped to mode codes, and
 * destruction are forwarded to the optional listener.
 */
package app.ui.controls

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import log.Log2
import app.thumbnail.R
import organizer.ActionModeState

/**
 * Handles action mode state changes by configuring the presence and appearance
 * of action mode
 */
class ActionModeStateUiController(private val activity: AppCompatActivity) {
    /**
     * This is non-null from onCreateActionMode until the mode is destroyed. Its presence is how
     * the controller tells whether a mode is showing.
     */
    private var myActionMode: ActionMode? = null

    /** Latest state passed to onActionModeStateChanged, read by onPrepareActionMode. */
    private var latestActionModeState: ActionModeState? = null

    /**
     * Listener notified when the action mode is destroyed or one of its items is clicked.
     * Can be null to disable it.
     */
    var callback: ActionModeListener? = null

    private fun startActionMode(actionModeState: ActionModeState) {
        Log2.log("ActionModeStateUiController", "startActionMode")
        activity.startSupportActionMode(object : ActionMode.Callback {
            override fun onDestroyActionMode(mode: ActionMode) {
                Log2.log("ActionModeStateUiController", "onDestroyActionMode")
                // It is cleared here as well, so a mode ended outside clearActionMode lets the
                // next active state start a new one.
                myActionMode = null
                callback?.onActionModeDestroyed()
            }

            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                mode.menuInflater.inflate(R.menu.action_mode, menu)
                myActionMode = mode
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                val actionItemRate = menu.findItem(R.id.action_rate)
                val actionItemTitle = menu.findItem(R.id.action_title)
                val actionItemThumbnails = menu.findItem(R.id.action_thumbnails)
                val actionItemDetails = menu.findItem(R.id.action_details)
                // The latest state is preferred, so an invalidate() after a state change reflects
                // the new flags. The state captured at start is only a fallback.
                val state = latestActionModeState ?: actionModeState

                // Each item is visible only when its flag bit is set, and is titled from the same
                // flag.
                actionItemDetails.isVisible = state.flags.has(4096)
                actionItemDetails.title = ActionModeState.titleFor(4096)
                actionItemRate.isVisible = state.flags.has(268435456)
                actionItemRate.title = ActionModeState.titleFor(268435456)
                actionItemTitle.isVisible = state.flags.has(1)
                actionItemTitle.title = ActionModeState.titleFor(1)
                actionItemThumbnails.isVisible = state.flags.has(16)
                actionItemThumbnails.title = ActionModeState.titleFor(16)
                return false
            }

            override fun onActionItemClicked(mode: ActionMode, menuItem: MenuItem): Boolean {
                val modeCode = MenuActions.toModeCode(menuItem)
                Log2.log("ActionModeStateUiController", "onActionItemClicked: $modeCode")

                callback?.onActionItemClicked(modeCode)
                // Returning true marks the click as handled.
                return true
            }
        })
    }

    private fun clearActionMode() {
        // finish() also runs onDestroyActionMode, which notifies the listener. If no mode exists,
        // nothing happens.
        myActionMode?.finish()
        myActionMode = null
    }

    fun onActionModeStateChanged(actionModeState: ActionModeState) {
        Log2.log("ActionModeStateUiController", "onActionModeStateChanged: myActionMode=" + myActionMode +
                ", state changed to " + actionModeState)

        // The state is stored before branching, so onPrepareActionMode, run again by invalidate(),
        // sees it.
        latestActionModeState = actionModeState
        val newVisible = actionModeState.isActive
        val oldVisible = myActionMode != null
        // Inactive finishes any mode. Active with no mode starts one. Active with a mode
        // invalidates it to rerun onPrepareActionMode.
        when {
            !newVisible -> clearActionMode()
            !oldVisible && newVisible -> startActionMode(actionModeState)
            oldVisible && newVisible -> myActionMode?.invalidate()
        }
    }

    fun clearCallback() {
        callback = null
    }

}
