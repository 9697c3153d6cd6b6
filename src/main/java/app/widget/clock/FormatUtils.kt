package app.widget.clock

import java.util.Locale

/**
 * The clock widget's date line: weekday, month and day of month in the locale's order.
 */
object FormatUtils {
    @JvmStatic
    fun format(month: String, dayOfWeek: String, dayOfMonth: String, locale: Locale): String {
        // Languages that write the day before the month (most but English) get "Monday, 5 March".
        return if (locale.language == "en") "$dayOfWeek, $month $dayOfMonth" else "$dayOfWeek, $dayOfMonth $month"
    }
}
