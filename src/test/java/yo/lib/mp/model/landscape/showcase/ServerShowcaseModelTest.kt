/*
 * Checks how server showcase JSON becomes groups and landscapes, which defaults fill missing or
 * null keys, and how groups map by id. It also checks that a local group model writes its flags
 * and timestamp and reads them back.
 */
package yo.lib.mp.model.landscape.showcase

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.json.JsonUtils

class ServerShowcaseModelTest {

    @Test
    fun groupsAndLandscapesReadWithDefaults() {
        val json = JsonUtils.parseJson(
            """{"versionTimestamp":"v1","totalGroupCount":3,"groups":[
                {"id":5,"name":"Old","landscapes":[{"id":7},{"id":8}]},
                {"name":null},
                {"id":5,"isPremium":true}]}"""
        )
        val model = ServerShowcaseModel.fromJson(json)
        assertEquals("v1", model.versionTimestamp)
        assertEquals(3, model.groups.size)
        assertEquals(listOf(7, 8), model.groups[0].landscapes.map { it.id })
        // The second group has no id, a null name and no landscapes, so it reads as id -1, an
        // empty name and an empty list.
        assertEquals(-1L, model.groups[1].id)
        assertEquals("", model.groups[1].name)
        assertTrue(model.groups[1].landscapes.isEmpty())
        // a later group with the same id replaces the earlier one
        val map = model.groupMap()
        assertTrue(map.getValue(5).isPremium)
        // There are three groups but only two distinct ids, so the map has two entries.
        assertEquals(2, map.size)
    }

    @Test
    fun localGroupModelKeepsDefaultsForMissingKeys() {
        // Empty JSON gives isNew false and isNotified true, and the changed model below flips both
        // to prove they survive toJson and fromJson.
        val local = LocalGroupModel.fromJson(JsonUtils.parseJson("{}"))
        assertFalse(local.isNew)
        assertTrue(local.isNotified)
        val changed = LocalGroupModel().apply { isNew = true; isNotified = false; timestamp = 42 }
        val back = LocalGroupModel.fromJson(changed.toJson())
        assertTrue(back.isNew)
        assertFalse(back.isNotified)
        assertEquals(42L, back.timestamp)
    }
}
