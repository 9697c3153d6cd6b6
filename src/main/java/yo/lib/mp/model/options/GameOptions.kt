/*
 * Stores one flag as "seen" under the "football" child of the "game" node; every assignment to
 * isSeen, including reads from JSON, is reported to invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.Delegates.observable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

object GameOptions : OptionsNode("game") {
    init {
        addChild(Football)
    }

    object Football : OptionsNode("football") {
        var isSeen by observable(false) { p, old, new -> invalidateOnChange(p, old, new) }

        override fun doReadJson(json: JsonObject?) {
            // A missing node or key reads as false.
            isSeen = JsonUtils.getBoolean(json, "seen", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBoolean(parent, "seen", isSeen, false)
        }
    }
}
