/*
 * Keeps alarms and their instances in an SQLite database behind a content provider. Query, update
 * and delete turn their uri into a table and a where clause through match and target, while insert
 * takes only table uris. Each write notifies observers of the uri it was given, and query
 * registers its cursor on that uri, so open cursors hear of changes. The companion builds the uris
 * from the host's authority or the default one, and readRows reads any of them into a list.
 */
package deskclock

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

/**
 * The alarm clock's content provider: the alarms and their instances (the next time each
 * enabled alarm rings, with its state) in SQLite. The host app sets the authority it is
 * registered under; the manifest names the same one.
 */
class ClockProvider : ContentProvider() {
    /**
     * Set in onCreate; SQLiteOpenHelper opens the database only on the first readableDatabase or
     * writableDatabase call.
     */
    private lateinit var helper: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        helper = object : SQLiteOpenHelper(context, DATABASE_NAME, null, VERSION) {
            override fun onCreate(db: SQLiteDatabase) {
                // The column names match those that Alarm.toValues writes and Alarm.fromCursor
                // reads.
                db.execSQL(
                    "CREATE TABLE $ALARMS (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "hour INTEGER NOT NULL, minutes INTEGER NOT NULL, " +
                        "days_of_week INTEGER NOT NULL, enabled INTEGER NOT NULL, label TEXT NOT NULL)"
                )
                // ON DELETE CASCADE removes an alarm's instances with the alarm, which
                // Alarm.deleteAlarm relies on; it works only while foreign keys are on.
                db.execSQL(
                    "CREATE TABLE $INSTANCES (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "alarm_id INTEGER REFERENCES $ALARMS(_id) ON DELETE CASCADE, " +
                        "alarm_time INTEGER NOT NULL, alarm_state INTEGER NOT NULL, label TEXT NOT NULL)"
                )
            }

            // SQLite leaves foreign keys off on each new connection, and onConfigure runs on every
            // open, so the cascade holds on each connection.
            override fun onConfigure(db: SQLiteDatabase) {
                db.setForeignKeyConstraintsEnabled(true)
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            }
        }
        // True reports the provider as loaded; no database work happens here.
        return true
    }

    /**
     * What [uri] names: the alarms or the instances, as a table or one row (its path is
     * "alarms", "alarms/ID", "alarm_instances" or "alarm_instances/ID").
     */
    private fun match(uri: Uri): Int {
        val path = uri.pathSegments
        val table = path.getOrNull(0)
        // Only a numeric second segment is a row, so "alarms/abc" is not one.
        val row = path.size == 2 && path[1].toLongOrNull() != null
        return when {
            // Three or more segments, or a non-numeric second one, give -1; an empty path gives a
            // null table and falls to -1 too.
            path.size > 2 || (path.size == 2 && !row) -> -1
            table == ALARMS -> if (row) ALARM_ID_CODE else ALARMS_CODE
            table == INSTANCES -> if (row) INSTANCE_ID_CODE else INSTANCES_CODE
            else -> -1
        }
    }

    /**
     * Table and row for [uri]; a row uri adds "_id = ?" to the caller's selection.
     */
    private fun target(uri: Uri, selection: String?, args: Array<out String?>?): Triple<String, String?, Array<String?>?> {
        val code = match(uri)
        val table = when (code) {
            ALARMS_CODE, ALARM_ID_CODE -> ALARMS
            INSTANCES_CODE, INSTANCE_ID_CODE -> INSTANCES
            else -> throw IllegalArgumentException("Unknown uri: $uri")
        }
        // Copies the arguments into a nullable array and drops them when there is no selection.
        val baseArgs: Array<String?>? = if (selection == null) null else args?.map { it }?.toTypedArray()
        if (code == ALARM_ID_CODE || code == INSTANCE_ID_CODE) {
            // The id goes first because "_id = ?" leads the clause: alarms/5 with "enabled = ?"
            // and ["1"] gives "_id = ? AND (enabled = ?)" with ["5", "1"]. The parentheses keep an
            // OR in the caller's selection inside the id filter.
            val id = ContentUris.parseId(uri).toString()
            val where = if (selection == null) "_id = ?" else "_id = ? AND ($selection)"
            return Triple(table, where, arrayOf<String?>(id) + (baseArgs ?: emptyArray()))
        }
        return Triple(table, selection, baseArgs)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String?>?, sortOrder: String?): Cursor {
        val (table, where, args) = target(uri, selection, selectionArgs)
        // A null projection returns every column.
        val cursor = helper.readableDatabase.query(table, projection, where, args, null, null, sortOrder)
        // Lets notifyChange on this uri reach observers of the returned cursor.
        cursor.setNotificationUri(requireContext().contentResolver, uri)
        return cursor
    }

    override fun getType(uri: Uri): String {
        return when (match(uri)) {
            ALARMS_CODE -> "vnd.android.cursor.dir/alarms"
            ALARM_ID_CODE -> "vnd.android.cursor.item/alarms"
            INSTANCES_CODE -> "vnd.android.cursor.dir/instances"
            INSTANCE_ID_CODE -> "vnd.android.cursor.item/instances"
            else -> throw IllegalArgumentException("Unknown uri: $uri")
        }
    }

    /**
     * Row uris are refused, because an insert creates its own id.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = when (match(uri)) {
            ALARMS_CODE -> ALARMS
            INSTANCES_CODE -> INSTANCES
            else -> throw IllegalArgumentException("Cannot insert into: $uri")
        }
        // insertOrThrow throws on failure instead of returning -1, so the returned uri always
        // names a real row.
        val id = helper.writableDatabase.insertOrThrow(table, null, values)
        notifyChange(uri)
        // alarms gives alarms/7 for id 7, which Alarm.addAlarm parses back into the alarm's id.
        return ContentUris.withAppendedId(uri, id)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String?>?): Int {
        val (table, where, args) = target(uri, selection, selectionArgs)
        // A table uri with a null selection deletes every row; a row uri deletes at most one.
        val count = helper.writableDatabase.delete(table, where, args)
        // Observers are notified even when nothing was deleted.
        notifyChange(uri)
        return count
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String?>?): Int {
        val (table, where, args) = target(uri, selection, selectionArgs)
        val count = helper.writableDatabase.update(table, values, where, args)
        notifyChange(uri)
        return count
    }

    private fun notifyChange(uri: Uri) {
        // requireContext throws if the provider has no context.
        requireContext().contentResolver.notifyChange(uri, null)
    }

    companion object {
        const val DEFAULT_AUTHORITY = "yo.free.deskclock.provider"
        const val ALARMS = "alarms"
        const val INSTANCES = "alarm_instances"
        private const val DATABASE_NAME = "alarms.db"
        private const val VERSION = 1
        /**
         * match returns these codes, and -1 for any other uri.
         */
        private const val ALARMS_CODE = 1
        private const val ALARM_ID_CODE = 2
        private const val INSTANCES_CODE = 3
        private const val INSTANCE_ID_CODE = 4

        /**
         * Set by the host app at its start; the manifest registers the provider under the same
         * authority.
         */
        @JvmStatic
        var authority: String? = null

        /**
         * The authority is read each time a uri is built, so only uris built after it is set use
         * the new one.
         */
        @JvmStatic
        fun contentAuthority(): String = authority ?: DEFAULT_AUTHORITY

        /**
         * The rows of [uri] that [selection] picks (all with null; arguments without a selection
         * are ignored), each read by [read].
         */
        @JvmStatic
        fun <T> readRows(cr: ContentResolver, uri: Uri, selection: String?, selectionArgs: Array<String?>?, sortOrder: String?, read: (Cursor) -> T): List<T> {
            // The query may return null, which gives an empty list; use closes the cursor even
            // when read throws.
            val args = if (selection == null) null else selectionArgs
            val list = ArrayList<T>()
            cr.query(uri, null, selection, args, sortOrder)?.use { c ->
                while (c.moveToNext()) {
                    list.add(read(c))
                }
            }
            return list
        }

        @JvmStatic
        fun alarmsUri(): Uri = Uri.parse("content://${contentAuthority()}/$ALARMS")

        @JvmStatic
        fun instancesUri(): Uri = Uri.parse("content://${contentAuthority()}/$INSTANCES")
    }
}
