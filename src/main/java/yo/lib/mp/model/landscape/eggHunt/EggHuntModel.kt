package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.JsonObject

/**
 * The egg hunt of the landscapes, read from its saved state (none: no hunt going on).
 */
class EggHuntModel(val json: JsonObject?) {
    val isEnabled: Boolean
        get() = json != null
}
