/*
 * Keeps one float option in the "sound" object of the options tree. A change fires the tree's
 * change signals only when the value differs, and the assignment made while reading fires none.
 */
package yo.lib.mp.model.options

import kotlin.properties.Delegates.observable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * The volume of the landscape sounds, 0..1.
 */
object SoundOptions : OptionsNode("sound") {
    var volume by observable(0f) { p, old, new -> invalidateOnChange(p, old, new) }

    override fun doReadJson(json: JsonObject?) {
        volume = JsonUtils.getFloat(json, "volume", 0f)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putFloat(parent, "volume", volume)
    }
}
