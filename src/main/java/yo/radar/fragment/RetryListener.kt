package yo.radar.fragment

import android.view.View
import android.widget.Button
import ui.ViewUtils
import yo.app.R
import yo.radar.view.TimeLineSeekBar

/**
 * A tap on the radar's bottom section while the time line shows its Retry button (tiles failed
 * to load) works as a tap on that button.
 */
class RetryListener(private val timeLineSeekBar: TimeLineSeekBar, private val fragment: RadarFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        if (!fragment.isAdded) return
        val retry = timeLineSeekBar.findViewById<Button>(R.id.retry) ?: return
        if (ViewUtils.isVisible(retry) && retry.isEnabled) {
            retry.performClick()
        }
    }
}
