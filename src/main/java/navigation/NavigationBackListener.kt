package navigation

import android.app.Activity
import android.view.View

/** The toolbar's up arrow: goes back as the system back key does. */
class NavigationBackListener(private val activity: Activity?) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity?.onBackPressed()
    }
}
