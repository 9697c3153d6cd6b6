package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

/**
 * A checkbox of a landscape's properties UI; repo reads and writes the value it stands for.
 */
class LandscapeCheckBox {
    var id: String? = null
    var label: String = ""
    var default: Boolean = false
    var repo: BooleanRepo? = null

    fun readJson(json: JsonElement) {
        id = JsonUtils.getString(json, "id")
        label = JsonUtils.getString(json, "label") ?: ""
        default = JsonUtils.getBoolean(json, "default", false)
    }
}
