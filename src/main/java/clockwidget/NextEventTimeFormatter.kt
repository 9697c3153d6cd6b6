/*
 * Finds the event with the earliest start among those CalendarEvent.query returns and formats that
 * start as a weekday and time, using the default locale and the device's 12- or 24-hour setting.
 * Returns null when the query gives null or no events.
 */
package clockwidget

import android.content.Context
import android.text.format.DateFormat
import calendar.CalendarEvent
import java.util.Date
import java.util.Locale

object NextEventTimeFormatter {
    private fun formatTime(context: Context, timestamp: Long): String {
        val is24Hour = DateFormat.is24HourFormat(context)
        val format = if (is24Hour) {
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE H:mm")
        } else {
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE h:mm a")
        }
        return DateFormat.format(format, Date(timestamp)).toString()
    }

    fun getNextEventText(context: Context): String? {
        val contentResolver = context.contentResolver
        val events = CalendarEvent.query(contentResolver, null, arrayOf<String?>(null))
        if (events != null && !events.isEmpty()) {
            var nextEvent: CalendarEvent? = null
            for (e in events) {
                // The strict before keeps the first of several events with equal starts.
                if (nextEvent == null || e.start.before(nextEvent.start)) {
                    nextEvent = e
                }
            }
            if (nextEvent != null) {
                return formatTime(context, nextEvent.start.timeInMillis)
            }
        }
        return null
    }
}
