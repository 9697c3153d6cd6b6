/*
 * Shows an alarm's time and label in a text band laid over the top of the activity's content
 * frame. The band is built on the first show and reused after that. hide only makes it gone, while
 * release detaches it so that the next show builds a new one.
 */
package app.screen

import android.app.Activity
import android.graphics.Color
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import calendar.CalendarEvent

/**
 * The ringing alarm over the main screen: its time and label in a band at the top of the
 * activity's content, shown while the alarm prompt asks for snooze or dismiss.
 */
class AlarmScreen(private val activity: Activity) {
    private var view: TextView? = null

    private fun createView(): TextView {
        val text = TextView(activity)
        text.gravity = Gravity.CENTER
        text.textSize = 40f
        text.setTextColor(Color.WHITE)
        // Half-transparent black: alpha 0x80 over black.
        text.setBackgroundColor(0x80000000.toInt())
        // 16 dp turned into pixels through the display density; for example, density 2 gives 32 px
        // on each side.
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        text.setPadding(padding, padding, padding, padding)
        val content: ViewGroup = activity.findViewById(android.R.id.content)
        content.addView(text, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        view = text
        return text
    }

    fun show(instance: CalendarEvent) {
        val text = view ?: createView()
        val time = DateFormat.getTimeFormat(activity).format(instance.start.time)
        // With an empty label the time stands alone on one line.
        text.text = if (instance.label.isEmpty()) time else "$time\n${instance.label}"
        text.visibility = View.VISIBLE
    }

    fun hide() {
        view?.visibility = View.GONE
    }

    val isVisible: Boolean
        get() = view?.visibility == View.VISIBLE

    fun release() {
        val text = view ?: return
        (text.parent as? ViewGroup)?.removeView(text)
        view = null
    }
}
