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
}
