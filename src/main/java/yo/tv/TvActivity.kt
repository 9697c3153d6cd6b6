package yo.tv

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import core.Logger
import yo.app.R

/**
 * The activity of the TV main screen when it is started on its own: a frame holding
 * [TvMainFragment], which shows the TV screen and takes the remote's keys.
 */
class TvActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.log("TvActivity.onCreate()")
        val frame = FrameLayout(this)
        frame.id = R.id.tv_activity_content
        setContentView(frame)
        // After recreation the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.tv_activity_content, TvMainFragment())
                .commit()
        }
    }
}
