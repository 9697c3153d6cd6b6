/*
 * Describes a showcase group as sent by the server. fromJson builds it from a JSON object with id,
 * isPremium, name and a landscapes array, and passes each array element in order to
 * ShowcaseLandscapeModel.fromJson.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

class ServerGroupModel {
    var id: Long = 0
    var isPremium: Boolean = false
    @JvmField
    var name: String = ""
    @JvmField
    var landscapes: List<ShowcaseLandscapeModel> = emptyList()

    companion object {
        fun fromJson(json: JsonElement): ServerGroupModel {
            // Without an id key the default passed here is -1, not the 0 that a fresh instance
            // holds.
            val id: Long = JsonUtils.getLong(json, "id", -1)
            val isPremium = JsonUtils.getBoolean(json, "isPremium", false)
            // The elvis turns a null from getString into an empty name, so name stays non-null.
            val name: String = JsonUtils.getString(json, "name", "") ?: ""
            val landscapeElements = JsonUtils.getArray(json, "landscapes")
            var landscapes: MutableList<ShowcaseLandscapeModel> = ArrayList()
            // A missing landscapes array gives an empty list instead of an error.
            if (landscapeElements != null) {
                for (landscapeElement in landscapeElements) {
                    landscapes.add(ShowcaseLandscapeModel.fromJson(landscapeElement))
                }
            }
            val group = ServerGroupModel()
            group.id = id
            group.isPremium = isPremium
            group.name = name
            group.landscapes = landscapes
            return group
        }
    }
}
