/*
 * Keeps the app's options in one SQLite file through an SQLiteOpenHelper: text values by key in
 * the property table, location JSON by id, and the landscape showcase with its groups. Every query
 * group reads and writes through the writable database, which the helper opens on first use; the
 * four tables are created only when the file is new. Reads come back as Query objects that rerun
 * their SQL on each execute. transaction() wraps writes so that callbacks registered on the
 * Transaction run only once the commit or rollback has happened.
 */
package yo.lib.mp.model.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import entities.GroupEntity
import entities.ShowcaseEntity

/**
 * The options database: properties (JSON documents by key), locations, and the landscape
 * showcase with its groups.
 */
class OptionsDatabase(context: Context, fileName: String?) {
    /**
     * onCreate runs only when the file is first created, so changes to these statements do not
     * reach a file that already exists.
     */
    private val helper = object : SQLiteOpenHelper(context, fileName, null, VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE property (key TEXT NOT NULL PRIMARY KEY, value TEXT NOT NULL)")
            db.execSQL("CREATE TABLE location (id TEXT NOT NULL PRIMARY KEY, json TEXT NOT NULL)")
            db.execSQL(
                "CREATE TABLE showcase (id INTEGER NOT NULL PRIMARY KEY, timestamp TEXT NOT NULL, " +
                    "groupCount INTEGER NOT NULL, reserved INTEGER NOT NULL, " +
                    "versionCheckTimestamp INTEGER NOT NULL, serverJson TEXT NOT NULL)"
            )
            // groupId is UNIQUE, so INSERT OR REPLACE in GroupQueries.insert handles a repeated
            // groupId by deleting the old row and inserting a new one, which gets a new
            // autoincrement id.
            db.execSQL(
                "CREATE TABLE showcase_group (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "groupId INTEGER NOT NULL UNIQUE, showcaseId INTEGER NOT NULL, " +
                    "serverJson TEXT NOT NULL, localJson TEXT NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    /**
     * Each access asks the helper for the writable database; the helper opens it once and hands
     * back the same instance until close().
     */
    private val sql: SQLiteDatabase
        get() = helper.writableDatabase

    val propertyQueries = PropertyQueries()
    val locationQueries = LocationQueries()
    val showcaseQueries = ShowcaseQueries()
    val groupQueries = GroupQueries()

    /**
     * Runs [body] in one transaction; an exception rolls it back and is rethrown after the
     * rollback callbacks.
     */
    fun transaction(body: Transaction.() -> Unit) {
        val transaction = Transaction()
        val db = sql
        db.beginTransaction()
        try {
            transaction.body()
            // The success mark is set only after body returns, so the endTransaction below
            // commits.
            db.setTransactionSuccessful()
        } catch (e: Throwable) {
            // Ending without the success mark rolls everything back. The transaction is ended
            // before the rollback callbacks run, and then the same throwable is rethrown to the
            // caller.
            db.endTransaction()
            transaction.rollbackCallbacks.forEach { it() }
            throw e
        }
        db.endTransaction()
        // Commit callbacks run only after endTransaction has committed, in the order they were
        // added; an exception from one stops the ones after it.
        transaction.commitCallbacks.forEach { it() }
    }

    fun close() {
        helper.close()
    }

    /**
     * Nothing runs here: the lambda runs the query on each execute, and use closes the cursor even
     * if map throws. For example, executeAsOneOrNull on a key with no row gets an empty list and
     * returns null.
     */
    private fun <T> select(query: String, args: Array<String>?, map: (Cursor) -> T): Query<T> = Query {
        sql.rawQuery(query, args).use { cursor ->
            val rows = ArrayList<T>()
            while (cursor.moveToNext()) rows.add(map(cursor))
            rows
        }
    }

    inner class PropertyQueries {
        fun get(key: String): Query<PropertyEntity> =
            select("SELECT key, value FROM property WHERE key = ?", arrayOf(key)) {
                PropertyEntity(it.getString(0), it.getString(1))
            }

        fun put(key: String, value: String) {
            // INSERT OR REPLACE on the primary key makes this an upsert, so a second put with the
            // same key overwrites the value.
            sql.execSQL("INSERT OR REPLACE INTO property (key, value) VALUES (?, ?)", arrayOf(key, value))
        }
    }

    inner class LocationQueries {
        fun selectAll(): Query<LocationEntity> =
            select("SELECT id, json FROM location", null) { LocationEntity(it.getString(0), it.getString(1)) }

        fun insertOrReplace(id: String, json: String) {
            sql.execSQL("INSERT OR REPLACE INTO location (id, json) VALUES (?, ?)", arrayOf(id, json))
        }
    }

    inner class ShowcaseQueries {
        fun selectAll(): Query<ShowcaseEntity> =
            select(
                "SELECT id, timestamp, groupCount, reserved, versionCheckTimestamp, serverJson FROM showcase",
                null
            ) {
                // The column indexes follow the order of the SELECT list above.
                ShowcaseEntity(it.getLong(0), it.getString(1), it.getInt(2), it.getLong(3), it.getLong(4), it.getString(5))
            }

        fun insert(
            id: Long,
            timestamp: String,
            groupCount: Int,
            reserved: Long,
            versionCheckTimestamp: Long,
            serverJson: String
        ) {
            sql.execSQL(
                "INSERT OR REPLACE INTO showcase (id, timestamp, groupCount, reserved, versionCheckTimestamp, " +
                    "serverJson) VALUES (?, ?, ?, ?, ?, ?)",
                arrayOf<Any>(id, timestamp, groupCount, reserved, versionCheckTimestamp, serverJson)
            )
        }

        fun deleteAll() {
            sql.execSQL("DELETE FROM showcase")
        }
    }

    inner class GroupQueries {
        fun selectAll(): Query<GroupEntity> =
            select("SELECT id, groupId, showcaseId, serverJson, localJson FROM showcase_group", null) {
                GroupEntity(it.getLong(0), it.getLong(1), it.getLong(2), it.getString(3), it.getString(4))
            }

        fun insert(groupId: Long, showcaseId: Long, serverJson: String, localJson: String) {
            sql.execSQL(
                "INSERT OR REPLACE INTO showcase_group (groupId, showcaseId, serverJson, localJson) " +
                    "VALUES (?, ?, ?, ?)",
                arrayOf<Any>(groupId, showcaseId, serverJson, localJson)
            )
        }

        fun deleteAll() {
            sql.execSQL("DELETE FROM showcase_group")
        }
    }

    companion object {
        const val VERSION = 1
    }
}
