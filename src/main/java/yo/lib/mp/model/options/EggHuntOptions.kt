package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtils

/**
 * The egg hunt's state, kept as the JSON that the egg hunt writes.
 */
object EggHuntOptions : OptionsNode("eggHunt") {
    /** The saved hunt (null: no hunt going on), which a new window's landscapes go on with. */
    var json: JsonObject? = null
        private set

    val isWelcomeSeen: Boolean
        get() = JsonUtils.getBoolean(json, "welcomeSeen", false)

    /** Marks the egg hunt's welcome as shown, in the egg hunt's JSON. */
    fun setWelcomeSeen(value: Boolean) {
        json = JsonObject((json ?: JsonObject(emptyMap())) + ("welcomeSeen" to JsonPrimitive(value)))
        invalidate()
    }

    fun setJsonString(text: String) {
        json = JsonUtils.parseObjectOrNull(text)
        invalidate()
    }

    override fun doReadJson(json: JsonObject?) {
        this.json = json
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        json?.let { parent.putAll(it) }
    }
}
