package calendar

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import deskclock.ClockProvider
import java.util.Calendar

/**
 * One instance of an alarm: the time it rings at next ([start]) and its state (scheduled,
 * snoozed, ringing, dismissed). Rows of [ClockProvider]'s instances table; an alarm has at most
 * one instance, deleted when the alarm is dismissed.
 */
class CalendarEvent(
    @JvmField var alarmId: Long,
    @JvmField var start: Calendar,
) {
    @JvmField
    var id: Long = -1

    @JvmField
    var state: Int = SILENT_STATE

    @JvmField
    var label: String = ""

    val uri: Uri
        get() = getUri(id)

    fun toValues(): ContentValues {
        val values = ContentValues()
        values.put("alarm_id", alarmId)
        values.put("alarm_time", start.timeInMillis)
        values.put("alarm_state", state)
        values.put("label", label)
        return values
    }

    override fun toString(): String {
        return "CalendarEvent(id=$id, alarmId=$alarmId, time=${start.time}, state=$state)"
    }

    companion object {
        /** Scheduled, waiting for its time. */
        const val SILENT_STATE = 0
        /** Snoozed: rings again after the snooze delay. */
        const val SNOOZE_STATE = 4
        /** Ringing. */
        const val FIRED_STATE = 5
        /** Dismissed by the user before or while it rings. */
        const val PREDISMISSED_STATE = 7
        /** Done; the instance is deleted. */
        const val DISMISSED_STATE = 8

        @JvmStatic
        fun getUri(id: Long): Uri = ContentUris.withAppendedId(ClockProvider.instancesUri(), id)

        private fun fromCursor(c: Cursor): CalendarEvent {
            val start = Calendar.getInstance()
            start.timeInMillis = c.getLong(c.getColumnIndexOrThrow("alarm_time"))
            val event = CalendarEvent(c.getLong(c.getColumnIndexOrThrow("alarm_id")), start)
            event.id = c.getLong(c.getColumnIndexOrThrow("_id"))
            event.state = c.getInt(c.getColumnIndexOrThrow("alarm_state"))
            event.label = c.getString(c.getColumnIndexOrThrow("label"))
            return event
        }

        /**
         * The instance with [instanceId], or null when there is none (dismissed, or its alarm
         * deleted).
         */
        @JvmStatic
        fun query(cr: ContentResolver, instanceId: Long): CalendarEvent? {
            return ClockProvider.readRows(cr, getUri(instanceId), null, null, null, ::fromCursor).firstOrNull()
        }

        /**
         * The instances that [selection] picks (all with null), in [sortOrder] or by time.
         * Arguments without a selection are ignored.
         */
        @JvmStatic
        @JvmOverloads
        fun query(cr: ContentResolver, selection: String?, selectionArgs: Array<String?>?, sortOrder: String? = null): List<CalendarEvent> {
            return ClockProvider.readRows(cr, ClockProvider.instancesUri(), selection, selectionArgs, sortOrder ?: "alarm_time", ::fromCursor)
        }

        @JvmStatic
        fun getInstancesByAlarmId(cr: ContentResolver, alarmId: Long): List<CalendarEvent> {
            return query(cr, "alarm_id = ?", arrayOf<String?>(alarmId.toString()))
        }

        @JvmStatic
        fun addInstance(cr: ContentResolver, event: CalendarEvent): CalendarEvent {
            val uri = cr.insert(ClockProvider.instancesUri(), event.toValues()) ?: throw IllegalStateException("Instance not added")
            event.id = ContentUris.parseId(uri)
            return event
        }

        @JvmStatic
        fun updateInstance(cr: ContentResolver, event: CalendarEvent): Boolean {
            return cr.update(event.uri, event.toValues(), null, null) == 1
        }

        @JvmStatic
        fun deleteInstance(cr: ContentResolver, id: Long): Boolean {
            return cr.delete(getUri(id), null, null) == 1
        }
    }
}
