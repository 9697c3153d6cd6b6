package time

import java.util.Calendar
import java.util.TimeZone

/**
 * Makes calendar builders: a UTC calendar is seeded with a time, fields are set, and build()
 * gives the calendar.
 */
object ThreadLoopFactory {
    class Builder {
        private val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

        var time: Long
            get() = calendar.timeInMillis
            set(value) {
                calendar.timeInMillis = value
            }

        /**
         * Sets a Calendar field, e.g. set(Calendar.HOUR_OF_DAY, 12); smaller fields are zeroed
         * when the hour is set.
         */
        fun set(field: Int, value: Int) {
            calendar.set(field, value)
            if (field == Calendar.HOUR_OF_DAY) {
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
            }
        }

        fun build(): Calendar = calendar.clone() as Calendar
    }

    fun create(): Builder = Builder()
}
