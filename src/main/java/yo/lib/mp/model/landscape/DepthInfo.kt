/*
 * Holds five depth and horizon settings for a landscape, each starting at a companion default and
 * changed only by readJson.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

/**
 * Holds depth-related metadata for a landscape.
 */
class DepthInfo {
    var nearMeters: Float = NEAR_METERS
        private set

    var farMeters: Float = FAR_METERS
        private set

    /**
     * Meters for horizon.
     */
    var horizonMeters: Float = HORIZON_METERS
        private set

    var horizonStartDepth: Float = HORIZON_START_DEPTH
        private set

    var horizonGraphShiftX: Float = HORIZON_GRAPH_SHIFT_X
        private set

    /**
     * Every call assigns all five fields, with each companion constant passed as the fallback, so
     * values from an earlier read are not kept.
     */
    fun readJson(json: JsonElement) {
        nearMeters = JsonUtils.getFloat(json, "nearMeters", NEAR_METERS)
        farMeters = JsonUtils.getFloat(json, "farMeters", FAR_METERS)
        horizonMeters = JsonUtils.getFloat(json, "horizonMeters", HORIZON_METERS)
        horizonStartDepth = JsonUtils.getFloat(json, "horizonStartDepth", HORIZON_START_DEPTH)
        horizonGraphShiftX = JsonUtils.getFloat(json, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X)
    }

    /**
     * These constants are both the initial field values and the readJson fallbacks.
     */
    companion object {
        private const val NEAR_METERS = 300f
        private const val FAR_METERS = 1500f
        private const val HORIZON_METERS = 0f
        private const val HORIZON_START_DEPTH = 1f
        private const val HORIZON_GRAPH_SHIFT_X = 5000f
    }
}
