package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import rs.lib.mp.event.Signal

/**
 * The radar's play/pause button. A click in the play state fires [onPlayClick] and turns it into
 * a pause button; a click in the pause state fires [onPauseClick] and turns it back.
 */
class RadarPlayButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ImageButton(context, attrs) {
    enum class ActionState {
        ACTION_PLAY,
        ACTION_PAUSE
    }

    val onPlayClick = Signal<Any?>()
    val onPauseClick = Signal<Any?>()

    var actionState: ActionState = ActionState.ACTION_PLAY
        private set

    init {
        setActionState(ActionState.ACTION_PLAY)
        setOnClickListener {
            if (actionState == ActionState.ACTION_PLAY) {
                setActionState(ActionState.ACTION_PAUSE)
                onPlayClick.dispatch(null)
            } else {
                setActionState(ActionState.ACTION_PLAY)
                onPauseClick.dispatch(null)
            }
        }
    }

    fun setActionState(state: ActionState) {
        actionState = state
        setImageResource(if (state == ActionState.ACTION_PLAY) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
    }

    fun enable() {
        isEnabled = true
        alpha = 1f
    }

    fun disable() {
        isEnabled = false
        alpha = 0.4f
    }
}
