/*
 * Holds the server's showcase listing: a version string, a total count and the parsed groups.
 * fromJson hands each group element to ServerGroupModel.fromJson, and groupMap indexes the result
 * by id for lookup.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

class ServerShowcaseModel {
    var versionTimestamp: String? = null
    var totalGroupCount: Int = 0
    /**
     * lateinit: reading groups, or calling groupMap, before it is set throws
     * UninitializedPropertyAccessException. fromJson always sets it.
     */
    lateinit var groups: List<ServerGroupModel>

    fun groupMap(): Map<Long, ServerGroupModel> {
        // A new map is built on each call. With duplicate ids the later group wins; for example,
        // ids [5, 5] keep the second group.
        val result = HashMap<Long, ServerGroupModel>()
        for (i in groups.indices) {
            val group = groups[i]
            result[group.id] = group
        }
        return result
    }

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseModel {
            val versionTimestamp = JsonUtils.getStringOrNull(json, "versionTimestamp")
            val totalGroupCount = JsonUtils.getInt(json, "totalGroupCount", 0)
            val groupElements = JsonUtils.getArray(json, "groups")
            val groups: MutableList<ServerGroupModel> = ArrayList()
            // A missing groups array gives an empty list, while totalGroupCount is read on its own
            // and may differ from the list size.
            if (groupElements != null) {
                for (groupElement in groupElements) {
                    groups.add(ServerGroupModel.fromJson(groupElement))
                }
            }
            val result = ServerShowcaseModel()
            result.versionTimestamp = versionTimestamp
            result.totalGroupCount = totalGroupCount
            result.groups = groups
            return result
        }
    }
}
