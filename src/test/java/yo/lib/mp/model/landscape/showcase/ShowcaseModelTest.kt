/*
 * Checks that ShowcaseModel.read joins the stored group rows with the groups in the stored server
 * JSON by group id, and that unreadable server JSON throws. The main looper's controller is
 * registered and made the main controller before any reading.
 */
package yo.lib.mp.model.landscape.showcase

import android.os.Handler
import android.os.Looper
import entities.GroupEntity
import entities.ShowcaseEntity
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadRegistry

@RunWith(RobolectricTestRunner::class)
class ShowcaseModelTest {

    @Test
    fun readJoinsStoredGroupsWithServerGroups() {
        val main = ThreadController(Handler(Looper.getMainLooper()))
        ThreadRegistry.register(main, Thread.currentThread())
        ThreadRegistry.setMainController(main)
        val serverJson = """{"groups":[{"id":1,"name":"Spring","landscapes":[{"id":9}]},{"id":2}]}"""
        val model = ShowcaseModel()
        // The second value of each row is the group id it joins on. Server group 2 has no row and
        // row 3 has no server group, so only group 1, present on both sides, remains.
        model.read(
            ShowcaseEntity(4, "2024-05-01T10:00:00Z", 2, 0, 100, serverJson),
            listOf(
                GroupEntity(0, 1, 4, "", """{"isNew":true}"""),
                GroupEntity(0, 3, 4, "", "{}"),
            )
        )
        assertTrue(model.isLoaded)
        assertEquals(4L, model.id)
        // the row of group 3 has no server group and is dropped
        assertEquals(1, model.groups.size)
        val group = model.groups[0]
        assertEquals("Spring", group.serverModel.name)
        assertEquals(9, group.serverModel.landscapes[0].id)
        assertTrue(group.localModel.isNew)
        try {
            // Bad JSON must throw SerializationException, and the AssertionError fires only if
            // read returns normally.
            ShowcaseModel().read(ShowcaseEntity(4, "", 0, 0, 0, "{bad"), emptyList())
            throw AssertionError("bad server json was read")
        } catch (e: SerializationException) {
        }
        // A model that has read nothing reports that it is not loaded.
        assertFalse(ShowcaseModel().isLoaded)
    }
}
