package app.widget.clock

import java.text.DateFormatSymbols

/**
 * Month and weekday names of the default locale. Months are indexed from 0 (January); weekdays
 * as TimeUtils.dayOfWeek counts them, 1 (Sunday) to 7, with index 0 empty.
 */
object DateStrings {
    @JvmStatic
    fun monthNames(): Array<String> = DateFormatSymbols.getInstance().months

    @JvmStatic
    fun monthNamesShort(): Array<String> = DateFormatSymbols.getInstance().shortMonths

    @JvmStatic
    fun weekdayNames(): Array<String> = DateFormatSymbols.getInstance().weekdays
}
