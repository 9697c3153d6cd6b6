package yo.tv

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.debug.MainFragmentBase
import yo.app.R

/**
 * The main screen on TV: a frame that takes the remote's focus, holding [TvFragment], the TV
 * screen with its window, to which it hands the activity's new intents (a place picked in the
 * system's search).
 */
class TvMainFragment : MainFragmentBase(), ParentPanel {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = FrameLayout(requireContext())
        frame.id = R.id.tv_main_container
        frame.isFocusable = true
        return frame
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (childFragmentManager.findFragmentById(view.id) == null) {
            childFragmentManager.beginTransaction().replace(view.id, TvFragment()).commit()
        }
    }

    /** The TV screen stands alone here, with no side panel shown beside it. */
    override fun hide() {
    }

    override fun onNewIntent(intent: Intent) {
        (childFragmentManager.findFragmentById(R.id.tv_main_container) as TvFragment?)?.handleViewAction(intent)
    }

    override fun refreshContent() {
    }

    override fun setLoading(loading: Boolean) {
    }

    override fun handleBackPressed(): Boolean = false

    override fun onPostResumed() {
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
    }
}
