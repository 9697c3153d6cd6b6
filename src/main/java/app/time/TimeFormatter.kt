package app.time

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Clock-time labels in 24-hour ("15:30") or 12-hour ("3:30 PM") form. A time is read by its UTC
 * fields, so a local time (GMT shifted by the zone) shows the local clock.
 */
class TimeFormatter(private val is24: Boolean) {
    fun is24Hour(): Boolean = is24

    fun format(time: Long, withSeconds: Boolean, withAmPm: Boolean): String {
        var pattern = if (is24) "HH:mm" else "h:mm"
        if (withSeconds) pattern += ":ss"
        if (!is24 && withAmPm) pattern += " a"
        return text(time, pattern)
    }

    fun formatTime(time: Long, withSeconds: Boolean, withAmPm: Boolean): String = format(time, withSeconds, withAmPm)

    fun format(time: Long): String = format(time, false, true)

    /**
     * Without seconds and without AM/PM.
     */
    fun formatShort(time: Long): String = format(time, false, false)

    fun formatHour(time: Long): String = text(time, if (is24) "HH" else "h")

    fun amPm(time: Long): String = text(time, "a")

    private fun text(time: Long, pattern: String): String =
        Instant.ofEpochMilli(time).atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()))
}
