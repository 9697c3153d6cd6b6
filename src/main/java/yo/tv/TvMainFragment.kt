package yo.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.debug.MainFragment
import yo.app.R

/**
 * The main screen on TV in its plainest form: the main fragment inside a frame that takes the
 * remote's focus. The full TV screen (TvFragment, with its landscape selector and panels) is
 * brought in with the TV area.
 */
class TvMainFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = FrameLayout(requireContext())
        frame.id = R.id.tv_main_container
        frame.isFocusable = true
        return frame
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (childFragmentManager.findFragmentById(view.id) == null) {
            childFragmentManager.beginTransaction().replace(view.id, MainFragment()).commit()
        }
    }

    /**
     * The landscape organizer in selection mode (no "open", no camera), over the main fragment;
     * [selectLandscape] is the landscape to mark, null for the current location's one.
     */
    fun openLandscapeOrganizer(selectLandscape: String?) {
        val args = Bundle()
        args.putBoolean("openEnabled", false)
        if (selectLandscape != null) args.putString("selectedLandscapeId", selectLandscape)
        args.putBoolean("extra_open_camera_enabled", false)
        args.putBoolean("extra_landscape_selection_mode", true)
        val main = childFragmentManager.findFragmentById(R.id.tv_main_container) as MainFragment
        main.landscapeOrganizerController.openLandscapeOrganizer2(args)
    }
}
