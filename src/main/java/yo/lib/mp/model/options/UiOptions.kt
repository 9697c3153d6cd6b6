/*
 * Builds the "ui" branch of the options tree: a HUD node with its own visibility flag and three
 * child nodes. Each node is stored as a JSON object nested under its parent's name. Setters fire
 * the change signals of the node and of every parent only when the value differs. Assignments made
 * inside doReadJson fire nothing, because the tree is being read then.
 */
package yo.lib.mp.model.options

import kotlin.properties.Delegates.observable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

object UiOptions : OptionsNode("ui") {
    val hud = Hud

    init {
        // Linking Hud here nests its JSON under "hud", and lets its changes climb through this
        // node toward the root.
        addChild(hud)
    }

    object Hud : OptionsNode("hud") {
        var isVisible by observable(true) { p, old, new -> invalidateOnChange(p, old, new) }

        val inspector = Inspector
        val landscapeOrganizer = LandscapeOrganizer
        val locationSearchController = LocationSearch

        /**
         * The three children are read and written after Hud's own "visible" key, in this order.
         */
        init {
            addChild(inspector)
            addChild(landscapeOrganizer)
            addChild(locationSearchController)
        }

        override fun doReadJson(json: JsonObject?) {
            isVisible = JsonUtils.getBoolean(json, "visible", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // Passes the same default, true, that the read side uses.
            JsonUtils.putBoolean(parent, "visible", isVisible, true)
        }
    }

    object Inspector : OptionsNode("inspector") {
        var isVisible by observable(false) { p, old, new -> invalidateOnChange(p, old, new) }

        override fun doReadJson(json: JsonObject?) {
            isVisible = JsonUtils.getBoolean(json, "visible", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBoolean(parent, "visible", isVisible, false)
        }
    }

    object LandscapeOrganizer : OptionsNode("landscapeOrganizer") {
        /**
         * The city of the geo location when the organizer was last open, to tell a new place.
         */
        var lastGeoLocationCityId: String? by observable(null) { p, old, new -> invalidateOnChange(p, old, new) }

        override fun doReadJson(json: JsonObject?) {
            lastGeoLocationCityId = JsonUtils.getString(json, "lastGeoLocationCityId")
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.put(parent, "lastGeoLocationCityId", lastGeoLocationCityId)
        }
    }

    object LocationSearch : OptionsNode("locationSearch") {
        private var keyboardVisible = false

        fun isKeyboardVisible(): Boolean = keyboardVisible

        /**
         * This is the hand-written form of the observable delegates: an equal value returns early
         * so no signal fires. invalidate then walks up from here through Hud and ui.
         */
        fun setKeyboardVisible(value: Boolean) {
            if (keyboardVisible == value) return
            keyboardVisible = value
            invalidate()
        }

        override fun doReadJson(json: JsonObject?) {
            // Sets the field directly rather than through setKeyboardVisible, so reading makes no
            // extra equality check or invalidate call.
            keyboardVisible = JsonUtils.getBoolean(json, "keyboardVisible", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBoolean(parent, "keyboardVisible", keyboardVisible, false)
        }
    }
}
