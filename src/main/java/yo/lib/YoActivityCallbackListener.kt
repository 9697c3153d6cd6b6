/*
 * Turns lifecycle callbacks and an outside visibility flag into one signal: the dispatcher fires
 * on resume only while visible, and when visibility switches on while the lifecycle is at least
 * STARTED. On pause the dispatcher is cleared through clear2.
 */
package yo.lib

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import rs.lib.mp.event.Signal

class YoActivityCallbackListener(private val lifecycle: Lifecycle):
  DefaultLifecycleObserver {
    companion object {
    }

    /**
     * Dispatched on resume while visible, and when becoming visible while started
     */
    val dispatcher = Signal()
    private var visible = false

    private fun clearDispatcher() {
        dispatcher.clear2()
    }

    private fun fireDispatcher() {
        dispatcher.dispatch()
    }

    override fun onPause(owner: LifecycleOwner) {
        clearDispatcher()
    }

    override fun onResume(owner: LifecycleOwner) {
        if (!visible) return
        fireDispatcher()
    }

    fun setVisible(value: Boolean) {
        val isChanged = visible != value
        // Only a false-to-true change counts, so calling setVisible(true) twice fires at most
        // once.
        val isOn = isChanged && value
        visible = value
        if (isOn && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            fireDispatcher()
        }
    }
}
