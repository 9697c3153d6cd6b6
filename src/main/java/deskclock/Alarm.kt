package deskclock

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import java.util.Calendar

/**
 * An alarm the user set: the hour and minutes it rings at, the week days it repeats on (none:
 * it rings once), whether it is on, and its label. Rows of [ClockProvider]'s alarms table.
 */
class Alarm(
    @JvmField var hour: Int,
    @JvmField var minutes: Int,
) {
    @JvmField
    var id: Long = INVALID_ID

    /**
     * Week days as bits, Monday = bit 0 ... Sunday = bit 6; 0 rings once.
     */
    @JvmField
    var daysOfWeek: Int = 0

    @JvmField
    var enabled: Boolean = true

    @JvmField
    var label: String = ""

    val isRepeating: Boolean
        get() = daysOfWeek != 0

    /**
     * The first time after [now] at which the alarm rings: today or tomorrow at its hour and
     * minutes, moved on to the next of its week days when it repeats.
     */
    fun getNextAlarmTime(now: Calendar): Calendar {
        val next = now.clone() as Calendar
        next.set(Calendar.HOUR_OF_DAY, hour)
        next.set(Calendar.MINUTE, minutes)
        next.set(Calendar.SECOND, 0)
        next.set(Calendar.MILLISECOND, 0)
        if (!next.after(now)) {
            next.add(Calendar.DAY_OF_YEAR, 1)
        }
        if (isRepeating) {
            var days = 0
            while (daysOfWeek and dayBit(next) == 0 && days < 7) {
                next.add(Calendar.DAY_OF_YEAR, 1)
                days++
            }
        }
        return next
    }

    fun toValues(): ContentValues {
        val values = ContentValues()
        values.put("hour", hour)
        values.put("minutes", minutes)
        values.put("days_of_week", daysOfWeek)
        values.put("enabled", if (enabled) 1 else 0)
        values.put("label", label)
        return values
    }

    override fun toString(): String {
        return "Alarm(id=$id, ${"%02d:%02d".format(hour, minutes)}, days=$daysOfWeek, enabled=$enabled)"
    }

    companion object {
        const val INVALID_ID = -1L

        /**
         * The bit of [time]'s week day in [daysOfWeek].
         */
        @JvmStatic
        fun dayBit(time: Calendar): Int {
            // Calendar counts Sunday = 1 ... Saturday = 7; Monday comes first here.
            val day = (time.get(Calendar.DAY_OF_WEEK) + 5) % 7
            return 1 shl day
        }

        @JvmStatic
        fun getUri(id: Long) = ContentUris.withAppendedId(ClockProvider.alarmsUri(), id)

        private fun fromCursor(c: Cursor): Alarm {
            val alarm = Alarm(c.getInt(c.getColumnIndexOrThrow("hour")), c.getInt(c.getColumnIndexOrThrow("minutes")))
            alarm.id = c.getLong(c.getColumnIndexOrThrow("_id"))
            alarm.daysOfWeek = c.getInt(c.getColumnIndexOrThrow("days_of_week"))
            alarm.enabled = c.getInt(c.getColumnIndexOrThrow("enabled")) != 0
            alarm.label = c.getString(c.getColumnIndexOrThrow("label"))
            return alarm
        }

        /**
         * All alarms, in the order of their time of day.
         */
        @JvmStatic
        fun getAlarms(cr: ContentResolver): List<Alarm> {
            return ClockProvider.readRows(cr, ClockProvider.alarmsUri(), null, null, "hour, minutes, _id", ::fromCursor)
        }

        @JvmStatic
        fun getAlarm(cr: ContentResolver, id: Long): Alarm? {
            return ClockProvider.readRows(cr, getUri(id), null, null, null, ::fromCursor).firstOrNull()
        }

        @JvmStatic
        fun addAlarm(cr: ContentResolver, alarm: Alarm): Alarm {
            val uri = cr.insert(ClockProvider.alarmsUri(), alarm.toValues()) ?: throw IllegalStateException("Alarm not added")
            alarm.id = ContentUris.parseId(uri)
            return alarm
        }

        @JvmStatic
        fun updateAlarm(cr: ContentResolver, alarm: Alarm): Boolean {
            return cr.update(getUri(alarm.id), alarm.toValues(), null, null) == 1
        }

        /**
         * Deletes the alarm; its instances go with it.
         */
        @JvmStatic
        fun deleteAlarm(cr: ContentResolver, id: Long): Boolean {
            return cr.delete(getUri(id), null, null) == 1
        }
    }
}
