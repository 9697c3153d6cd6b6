/*
 * Base for the main screen's fragment: it holds the interactive and finished flags, which only
 * subclasses set, and declares the content, loading, back-press, intent, post-resume and focus
 * calls each subclass must answer.
 */
package app.debug

import android.content.Intent
import androidx.fragment.app.Fragment
import yo.activity.MainActivity

abstract class MainFragmentBase: Fragment() {
    var isInteractive = true
    protected set

    open val mainActivity: MainActivity
        get() = requireActivity() as MainActivity

    var isFinished = false
        protected set

    abstract fun refreshContent()

    abstract fun setLoading(loading: Boolean)

    abstract fun handleBackPressed(): Boolean

    abstract fun onNewIntent(intent: Intent)

    /** The activity has finished resuming. */
    abstract fun onPostResumed()

    abstract fun onWindowFocusChanged(hasFocus: Boolean)
}
