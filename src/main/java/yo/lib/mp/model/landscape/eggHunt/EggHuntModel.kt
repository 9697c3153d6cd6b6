package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.event.Signal

/**
 * The egg hunt of the landscapes, read from its saved state (none: no hunt going on). The state
 * lists the eggs ("eggs": id, the landscape each hides in, whether it was found).
 */
class EggHuntModel(val json: JsonObject?) {
    val isEnabled: Boolean
        get() = json != null

    /** Dispatched when the hunt's state changes. */
    val onChange = Signal<Any?>()

    /** Dispatched when an egg is found (before [onChange]). */
    val onEggFound = Signal<Any?>()

    /** Dispatched when the hunt is switched on or off. */
    val onEnabledChange = Signal<Any?>()

    private val eggs = LinkedHashMap<Int, Egg>()

    init {
        val list = json?.get("eggs") as? JsonArray
        list?.forEach { element ->
            val o = element.jsonObject
            val id = o["id"]?.jsonPrimitive?.intOrNull ?: return@forEach
            val egg = Egg(id, o["landscapeId"]?.jsonPrimitive?.content ?: "")
            egg.isFound = o["found"]?.jsonPrimitive?.booleanOrNull ?: false
            eggs[id] = egg
        }
    }

    /** The egg of that id (made, not yet found, the first time it is asked for). */
    fun getEgg(id: Int): Egg = eggs.getOrPut(id) { Egg(id, "") }

    fun findMissingEggsCount(): Int = eggs.values.count { !it.isFound }

    /** The next egg still hidden: one in the given landscape first, else the first anywhere. */
    fun findNextMissingEgg(currentLandscapeId: String?): Egg? {
        val missing = eggs.values.filter { !it.isFound }
        return missing.firstOrNull { it.landscapeId == currentLandscapeId } ?: missing.firstOrNull()
    }

    fun markFound(egg: Egg) {
        if (egg.isFound) return
        egg.isFound = true
        onEggFound.dispatch(egg)
        onChange.dispatch(null)
    }

    /** Writes the hunt's saved state into [map] (nothing while no hunt is going on). */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        json?.let { map.putAll(it) }
        if (json != null && eggs.isNotEmpty()) {
            map["eggs"] = JsonArray(eggs.values.map {
                JsonObject(mapOf("id" to JsonPrimitive(it.id), "landscapeId" to JsonPrimitive(it.landscapeId),
                    "found" to JsonPrimitive(it.isFound)))
            })
        }
    }

    class Egg(val id: Int, val landscapeId: String) {
        var isFound = false
    }
}
