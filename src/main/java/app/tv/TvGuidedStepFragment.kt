/*
 * Base for Leanback guided-step screens that builds content through subclass hooks only after the
 * hosting activity reports ready. Each creation hook checks isHostReady first. When it is false,
 * no actions are added, onSetup is skipped and a placeholder guidance is returned; otherwise
 * createActions, createGuidance and onSetup run. Lifecycle events are logged under the tag from
 * getLogTag.
 */
package app.tv

import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import log.Log2
import host.HostCallbacks
import yo.app.R

abstract class TvGuidedStepFragment : GuidedStepSupportFragment() {
    open fun onSetup(savedInstanceState: Bundle?) {
    }

    abstract fun createGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance

    abstract fun createActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?)

    abstract fun hasBackAction(): Boolean
    /**
     * Falls back to the literal tag when the class has no simple name, as with anonymous
     * subclasses.
     */
    private val logTag = this::class.simpleName ?: "TvGuidedStepFragment"

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        if (!isHostReady()) return
        createActions(actions, savedInstanceState)
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        if (!isHostReady()) {
            return GuidanceStylist.Guidance(
                "YoWindow",
                null,
                getString(R.string.app_name),
                null,
            )
        }
        return createGuidance(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isHostReady()) return
        onSetup(savedInstanceState)
    }

    override fun onDestroy() {
        Log2.log(getLogTag(), "onDestroy")
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        Log2.log(getLogTag(), "onStart")
    }

    override fun onStop() {
        Log2.log(getLogTag(), "onStop")
        super.onStop()
    }

    protected fun popBackStack() {
        parentFragmentManager.popBackStack()
    }

    protected open fun getLogTag(): String = logTag

    /**
     * False when the activity does not implement HostCallbacks; requireActivity throws if the
     * fragment is not attached.
     */
    protected fun isHostReady(): Boolean =
        (requireActivity() as? HostCallbacks)?.isReady() ?: false
}
