package app.time

import android.text.format.DateFormat
import core.AppContext

/**
 * Formatters that follow the device's 24-hour setting.
 */
object DateTimeFormats {
    @JvmStatic
    fun getFormatter(): TimeFormatter = TimeFormatter(DateFormat.is24HourFormat(AppContext.get()))

    @JvmStatic
    fun getDefault(): TimeFormatter = getFormatter()
}
