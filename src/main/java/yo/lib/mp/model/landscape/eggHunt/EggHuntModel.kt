package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal

/**
 * The egg hunt of the landscapes, read from its saved state (none: no hunt going on).
 */
class EggHuntModel(val json: JsonObject?) {
    val isEnabled: Boolean
        get() = json != null

    /** Dispatched when the hunt's state changes. */
    val onChange = Signal<Any?>()

    /** Writes the hunt's saved state into [map] (nothing while no hunt is going on). */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        json?.let { map.putAll(it) }
    }
}
