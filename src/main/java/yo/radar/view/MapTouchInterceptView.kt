package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import rs.lib.mp.event.Signal

/**
 * Lies over the map and takes the touches that [interceptFilter] accepts away from it (e.g. taps
 * on a tile that failed to load); when such a touch ends, [onInterceptedTouch] gets its last
 * event. Other touches go on to the map.
 */
class MapTouchInterceptView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    var interceptFilter: ((MotionEvent) -> Boolean)? = null
    val onInterceptedTouch = Signal<MotionEvent>()

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked != MotionEvent.ACTION_DOWN) {
            return false
        }
        return interceptFilter?.invoke(ev) ?: false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            onInterceptedTouch.dispatch(event)
        }
        return true
    }
}
