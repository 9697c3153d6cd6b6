package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import yo.app.R

/**
 * The radar's bottom control bar: the play button next to the time line seek bar.
 */
class RadarTimeControlBar
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    val timeLineSeekBar: TimeLineSeekBar
        get() = findViewById(R.id.time_line_seek_bar)

    val playButton: RadarPlayButton
        get() = findViewById(R.id.play_button)

    init {
        orientation = HORIZONTAL
        LayoutInflater.from(context).inflate(R.layout.view_radar_time_control_bar, this, true)
    }

    /** Shows the bar's own play button (landscape) or hides it (portrait, where a separate one shows). */
    fun setPlayVisible(visible: Boolean) {
        playButton.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
