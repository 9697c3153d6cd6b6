/*
 * A surprise menu entry read from JSON; a missing id or label becomes an empty string, while a
 * missing emoji stays null.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

class LandscapeSurpriseMenuItem {
    @JvmField
    var id: String = ""
    @JvmField
    var label: String = ""
    var emoji: String? = null

    fun readJson(json: JsonElement) {
        id = JsonUtils.getString(json, "id") ?: ""
        label = JsonUtils.getString(json, "label") ?: ""
        emoji = JsonUtils.getString(json, "emoji")
    }
}
