package ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import core.Logger

/**
 * A screen's fragment: its view comes from doCreateView, doDestroy runs when it is destroyed, and
 * the activity offers it back presses through onBackPressed.
 */
abstract class BaseFragment : Fragment() {
    /** Names the screen in the log. */
    var uiStageTag: String? = null

    /** Sets the name that the log shows for this screen. */
    fun setLogTag(tag: String) {
        uiStageTag = tag
    }

    /** A view of the fragment's created view by id. */
    fun findViewById(id: Int): View = requireView().findViewById(id)

    abstract fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?

    open fun doDestroy() {}

    /** Whether the fragment sets the activity's title itself. */
    open fun hasCustomTitle(): Boolean = false

    /** Hides the system bars while [fullscreen], shows them otherwise. */
    fun setFullscreen(fullscreen: Boolean) {
        val window = activity?.window ?: return
        val controller = androidx.core.view.WindowCompat.getInsetsController(window, window.decorView)
        if (fullscreen) controller.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        else controller.show(androidx.core.view.WindowInsetsCompat.Type.systemBars())
    }

    /** Shows [title] in the activity's action bar. */
    fun updateTitle(title: String?) {
        (activity as? androidx.appcompat.app.AppCompatActivity)?.supportActionBar?.title = title
    }

    /** The activity builds its options menu again. */
    fun updateMenu() {
        activity?.invalidateOptionsMenu()
    }

    @Suppress("DEPRECATION")
    fun setOptionsMenuEnabled(enabled: Boolean) {
        setHasOptionsMenu(enabled)
    }

    /** True when the fragment has handled the back press. */
    open fun onBackPressed(): Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (logEnabled) Logger.info(uiStageTag ?: javaClass.simpleName, "onCreateView")
        return doCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        if (logEnabled) Logger.info(uiStageTag ?: javaClass.simpleName, "onDestroy")
        doDestroy()
        super.onDestroy()
    }

    companion object {
        @JvmField
        var logEnabled = true
    }
}
