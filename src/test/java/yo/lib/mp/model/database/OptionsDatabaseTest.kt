/*
 * Checks OptionsDatabase's transaction hooks and its replacement of rows by key. The database is
 * opened before each test and closed after it. One test commits a property, then throws inside a
 * second transaction and checks that both its property and group writes are undone. The other
 * checks that a repeated put or insert under one key keeps only the last value.
 */
package yo.lib.mp.model.database

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OptionsDatabaseTest {
    private lateinit var db: OptionsDatabase

    @Before
    fun open() {
        db = OptionsDatabase(RuntimeEnvironment.getApplication(), null)
    }

    @After
    fun close() {
        db.close()
    }

    @Test
    fun transactionCommitsOrRollsBack() {
        var committed = false
        db.transaction {
            // afterCommit runs only once the block has returned normally.
            afterCommit { committed = true }
            db.propertyQueries.put("options", "{\"a\":1}")
        }
        assertTrue(committed)

        var rolledBack = false
        try {
            db.transaction {
                afterRollback { rolledBack = true }
                afterCommit { fail("committed") }
                db.propertyQueries.put("options", "{\"a\":2}")
                db.groupQueries.insert(1L, 7L, "", "{}")
                // The throw undoes both writes and fires afterRollback. The exception then reaches
                // the caller unchanged, which the catch checks by its message.
                throw IllegalStateException("broken")
            }
            fail("exception swallowed")
        } catch (e: IllegalStateException) {
            assertEquals("broken", e.message)
        }
        assertTrue(rolledBack)
        // The value from the first, committed transaction is still there.
        assertEquals("{\"a\":1}", db.propertyQueries.get("options").executeAsOneOrNull()?.value)
        assertTrue(db.groupQueries.selectAll().executeAsList().isEmpty())
    }

    @Test
    fun rowsAreReplacedByKey() {
        assertNull(db.propertyQueries.get("location").executeAsOneOrNull())
        db.propertyQueries.put("location", "old")
        db.propertyQueries.put("location", "new")
        assertEquals("new", db.propertyQueries.get("location").executeAsOneOrNull()?.value)

        db.groupQueries.insert(5L, 1L, "", "first")
        // The key is the first argument: group 5 inserted twice keeps only "second", so the map
        // holds one entry per group id.
        db.groupQueries.insert(5L, 1L, "", "second")
        db.groupQueries.insert(6L, 1L, "", "other")
        val groups = db.groupQueries.selectAll().executeAsList().associate { it.groupId to it.localJson }
        assertEquals(mapOf(5L to "second", 6L to "other"), groups)
    }
}
