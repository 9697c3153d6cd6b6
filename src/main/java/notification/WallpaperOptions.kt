/*
 * Holds the wallpaper settings as a node named "wallpaper" in an options tree, with nested nodes
 * for parallax, sound, shift and inspector. Flags are observable delegates, and every assignment
 * to them goes to invalidateOnChange with the old and new value. doReadJson loads the flags from a
 * JSON object with a fallback per key, and doWriteJson writes them back under the same keys. The
 * shift node instead tracks whether a value was chosen, and falls back to a default computed from
 * remote config and subscription state.
 */
package notification

import kotlin.properties.Delegates
import kotlin.reflect.KProperty
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getBoolean
import rs.lib.mp.json.getFloat
import rs.lib.mp.json.setBoolean
import rs.lib.mp.json.setBooleanWithDefault
import rs.lib.mp.json.setFloat
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.OptionsNode

object WallpaperOptions : OptionsNode("wallpaper") {
    val parallax = ParallaxOptions()
    val sound = SoundOptions2()
    val shift = ShiftOptions()
    val inspector = InspectorOptions()

    @JvmStatic
    var isDynamicMode: Boolean by Delegates.observable(true, ::onChanged)

    @JvmStatic
    var isCentered: Boolean by Delegates.observable(true, ::onChanged)

    @JvmStatic
    var isLocked: Boolean by Delegates.observable(false, ::onChanged)

    @JvmStatic
    var isDarkGlass: Boolean by Delegates.observable(false, ::onChanged)

    @JvmStatic
    var isDarkStatusBarBackground: Boolean by Delegates.observable(true, ::onChanged)

    init {
        this.addChild(parallax)
        this.addChild(sound)
        this.addChild(shift)
        this.addChild(inspector)
    }

    /**
     * Shared callback for all five top-level flags; it also runs when doReadJson assigns them.
     */
    private fun onChanged(property: KProperty<*>, old: Boolean, new: Boolean) {
        invalidateOnChange(property, old, new)
    }

    /**
     * JSON keys differ from property names, e.g. isLocked uses "lock" and isDynamicMode uses
     * "dynamic"; each fallback equals the property's initial value.
     */
    override fun doReadJson(json: JsonObject?) {
        isDynamicMode = getBoolean(json, "dynamic", true)
        isCentered = getBoolean(json, "centered", true)
        isLocked = getBoolean(json, "lock", false)
        isDarkGlass = getBoolean(json, "darkGlass", false)
        isDarkStatusBarBackground = getBoolean(json, "darkStatusBarBackground", true)
    }

    /**
     * Keys and defaults must match doReadJson so that a written object reads back to the same
     * values.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        setBooleanWithDefault(parent, "dynamic", isDynamicMode, true)
        setBooleanWithDefault(parent, "centered", isCentered, true)
        setBooleanWithDefault(parent, "lock", isLocked, false)
        setBooleanWithDefault(parent, "darkGlass", isDarkGlass, false)
        setBooleanWithDefault(parent, "darkStatusBarBackground", isDarkStatusBarBackground, true)
    }

    class ParallaxOptions : OptionsNode("parallax") {
        var isEnabled: Boolean by Delegates.observable(false, ::onEnabledChanged)

        private fun onEnabledChanged(property: KProperty<*>, old: Boolean, new: Boolean) {
            invalidateOnChange(property, old, new)
        }

        override fun doReadJson(json: JsonObject?) {
            this.isEnabled = getBoolean(json, "enabled", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            setBooleanWithDefault(parent, "enabled", this.isEnabled, false)
        }
    }

    class SoundOptions2 : OptionsNode("sound") {
        var volume: Float by Delegates.observable(0f, ::onVolumeChanged)

        private fun onVolumeChanged(property: KProperty<*>, old: Float, new: Float) {
            invalidateOnChange(property, old, new)
        }

        override fun doReadJson(json: JsonObject?) {
            this.volume = getFloat(json, "volume", 0.0f)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // Written via setFloat with no default argument, unlike the boolean nodes.
            setFloat(parent, "volume", this.volume)
        }
    }

    class ShiftOptions : OptionsNode("shift") {
        private var enabledValue: Boolean = false
        /**
         * True once a value is chosen through setEnabled or found under "enabled" in read JSON;
         * while it is false, enabledValue is ignored.
         */
        private var explicitlySet: Boolean = false

        /**
         * The default is recomputed on each call, so it can change with remote config or license
         * state until a value is chosen.
         */
        fun isEnabled(): Boolean {
            return if (explicitlySet) {
                // User has explicitly set a value - respect it
                enabledValue
            } else {
                // No explicit setting - use default logic
                defaultEnabled()
            }
        }

        fun setEnabled(value: Boolean) {
            // Compares with the effective value: if the default is true, setEnabled(true) returns
            // early and the setting stays unset, while setEnabled(false) stores an explicit false.
            if (isEnabled() == value) return
            explicitlySet = true
            enabledValue = value
            invalidate()
        }

        override fun doReadJson(json: JsonObject?) {
            // A null object or a missing key leaves the setting unset, so the false fallback below
            // then has no effect.
            explicitlySet = json?.containsKey("enabled") ?: false
            enabledValue = getBoolean(json, "enabled", false) // Default value when reading
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // Only a chosen value is stored, so an unset setting keeps following the default after
            // a write and read.
            if (explicitlySet) {
                setBoolean(parent, "enabled", enabledValue)
            }
            // If not explicitly set, don't write anything (use defaults)
        }

        /**
         * Value used while no explicit setting is stored
         */
        private fun defaultEnabled(): Boolean {
            // Example: flag true and no subscription gives false; a subscription, or the flag
            // false, gives true.
            val overrideByRemoteConfig = YoModel.remoteConfig.getBoolean("wallpaper_full_screen_default")
            val forcedBySubscription = YoModel.licenseManager.isSubscriptionPowered()
            val result = forcedBySubscription || !overrideByRemoteConfig
            return result
        }
    }

    class InspectorOptions : OptionsNode("inspector") {
        var isVisible: Boolean by Delegates.observable(false, ::onVisibleChanged)

        private fun onVisibleChanged(property: KProperty<*>, old: Boolean, new: Boolean) {
            invalidateOnChange(property, old, new)
        }

        override fun doReadJson(json: JsonObject?) {
            this.isVisible = getBoolean(json, "visible", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            setBooleanWithDefault(parent, "visible", this.isVisible, false)
        }
    }
}
