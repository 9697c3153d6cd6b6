/*
 * Holds a showcase landscape's id; fromJson reads the "id" key and falls back to -1 when it is
 * absent, unlike the field's own default of 0.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

class ShowcaseLandscapeModel {
    @JvmField
    var id: Int = 0

    companion object {
        fun fromJson(json: JsonElement): ShowcaseLandscapeModel {
            val id = JsonUtils.getInt(json, "id", -1)
            return ShowcaseLandscapeModel().apply {
                this.id = id
            }
        }
    }
}
