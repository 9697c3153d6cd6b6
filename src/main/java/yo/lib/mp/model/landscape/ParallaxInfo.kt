/*
 * Holds parallax settings read from a landscape's JSON. readJson() overwrites all four properties
 * on each call and falls back to the companion defaults for missing keys. Because the setters are
 * private, readJson() is the only way to change them.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pixi.MutablePoint

class ParallaxInfo {
    var focus = FOCUS
        private set

    var radiusFactor: MutablePoint? = null
        private set

    var speedRps = 0f
        private set

    var quality = QUALITY
        private set

    fun readJson(json: JsonElement) {
        quality = JsonUtils.getInt(json, "quality", QUALITY)
        focus = JsonUtils.getFloat(json, "focus", FOCUS)
        // Cleared first so that a value from an earlier call does not survive when the new JSON
        // has no radiusFactor.
        radiusFactor = null
        val e = JsonUtils.findJsonElement(json, "radiusFactor")
        // The object form needs both x and y. A missing or non-numeric axis reads as NaN and
        // fails, with the whole JSON in the message.
        if (e != null && e is JsonObject) {
            val jo = e
            val xFactor = JsonUtils.getFloatValue(jo, "x")
            if (xFactor.isNaN()) throw NumberFormatException("x is unexpected, json..." + JsonUtils.toJsonString(json))
            val yFactor = JsonUtils.getFloatValue(jo, "y")
            if (yFactor.isNaN()) throw NumberFormatException("y is unexpected, json..." + JsonUtils.toJsonString(json))
            radiusFactor = MutablePoint(xFactor, yFactor)
        } else {
            // A single number applies to both axes, so 0.5 gives (0.5, 0.5); when the key is
            // absent, radiusFactor stays null.
            val factor = JsonUtils.getFloat(json, "radiusFactor", Float.NaN)
            if (!factor.isNaN()) {
                radiusFactor = MutablePoint(factor, factor)
            }
        }
        // The default comes from the mutable SPEED_RPS, so a change there affects only later
        // calls.
        speedRps = JsonUtils.getFloat(json, "speedRps", SPEED_RPS)
    }

    companion object {
        private const val FOCUS = 0.0f
        private const val QUALITY = 1

        /**
         * Default speedRps, used when the json has no value for it
         */
        @JvmField
        var SPEED_RPS = 0.25f
    }
}
