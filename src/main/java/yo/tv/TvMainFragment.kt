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
 * system's search) once the activity resumes.
 */
class TvMainFragment : MainFragmentBase(), ParentPanel {
    private var newIntent: Intent? = null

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

    /**
     * Android pauses the activity before it hands it a new intent and resumes it after, and the
     * window's resume selects the location manager's place again; the intent waits for
     * [onPostResumed], so that the place it picks is selected after that.
     */
    override fun onNewIntent(intent: Intent) {
        newIntent = intent
    }

    override fun refreshContent() {
    }

    override fun setLoading(loading: Boolean) {
    }

    override fun handleBackPressed(): Boolean = false

    override fun onPostResumed() {
        newIntent?.let { (childFragmentManager.findFragmentById(R.id.tv_main_container) as TvFragment?)?.handleViewAction(it) }
        newIntent = null
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
    }
}
