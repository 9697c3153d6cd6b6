/*
 * Holds the app's debug settings as one options node, with a nested "parallax" node. Every
 * property is an observable delegate whose callback passes the property and its old and new values
 * to invalidateOnChange. doReadJson fills the fields from a JSON object, using a default for each
 * key. doWriteJson puts the same keys back into a map. The init block registers Parallax as a
 * child through addChild.
 */
package yo.lib.mp.model.options

import settings.AppSettings
import app.bridge.BuildFlags
import kotlin.properties.Delegates
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtil
import rs.lib.mp.pixi.Point

/**
 * Debug options, persisted as the "debug" options node.
 */
object DebugOptions : OptionsNode("debug") {
    /**
     * Serves as both the initial value of minHoursToFillScreen and its read default, so a fresh
     * object and a read without the key give the same 15.
     */
    private const val MIN_HOURS_TO_FILL_SCREEN = 15

    /**
     * Delegates.observable runs its callback after every assignment, even when the new value
     * equals the old one. Reading JSON therefore reports every field to invalidateOnChange, not
     * just the ones that changed.
     */
    var isPanelVisible by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isVisibilityVisible by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isFpsCounterVisible by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isNanoMonitorVisible by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isTomorrowVisible by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isA by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isB by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isC by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isDebugMode by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isLandscapesLockingDisabled: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isSplashAdsDisabled: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    /**
     * The three server and service names start as null. They are read with getString and no
     * explicit default, so null is their normal empty state.
     */
    var yoServerName: String? by Delegates.observable<String?>(null) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var mapServerName: String? by Delegates.observable<String?>(null) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var locationServiceId: String? by Delegates.observable<String?>(null) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var minHoursToFillScreen by Delegates.observable(MIN_HOURS_TO_FILL_SCREEN) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    @JvmField
    var parallax: Parallax = Parallax


    /**
     * Reassigns every field from json on each call. A key missing from the object sets its field
     * to the default given here instead of keeping the current value.
     */
    override fun doReadJson(json: JsonObject?) {
        isPanelVisible = JsonUtil.getBoolean(json, "panel", false)
        isVisibilityVisible = JsonUtil.getBoolean(json, "visibility", false)
        isFpsCounterVisible = JsonUtil.getBoolean(json, "fpsCounter", false)
        // The default is true only when the nano monitor feature flag is on and the build is a
        // debug build. For example, a release build defaults to false whatever the flag says.
        isNanoMonitorVisible = JsonUtil.getBoolean(
            json,
            "nanoMonitor",
            AppSettings.FeatureFlags.isNanoMonitorEnabled() && BuildFlags.isDebug
        )
        isTomorrowVisible = JsonUtil.getBoolean(json, "tomorrowVisible", false)
        isA = JsonUtil.getBoolean(json, "a", false)
        isB = JsonUtil.getBoolean(json, "b", false)
        isC = JsonUtil.getBoolean(json, "c", false)
        // The "on" key defaults to the build type, so a debug build starts with debug mode on
        // unless false was stored.
        isDebugMode = JsonUtil.getBoolean(json, "on", BuildFlags.isDebug)
        isLandscapesLockingDisabled = JsonUtil.getBoolean(json, "isLandscapesLockingDisabled", false)
        isSplashAdsDisabled = JsonUtil.getBoolean(json, "isSplashAdsDisabled", false)
        // The key is spelled "yoserverName" with a lowercase s. doWriteJson uses the same
        // spelling, and the two must keep matching or the stored value is lost on the next read.
        yoServerName = JsonUtil.getString(json, "yoserverName")
        mapServerName = JsonUtil.getString(json, "mapServerName")
        locationServiceId = JsonUtil.getString(json, "locationServiceId")
        minHoursToFillScreen = JsonUtil.getInt(json, "minHoursToFillScreen", MIN_HOURS_TO_FILL_SCREEN)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // Each putBoolean call passes the same false default that doReadJson uses for that key. A
        // changed read default needs the matching change here.
        JsonUtil.putBoolean(parent, "panel", isPanelVisible, false)
        JsonUtil.putBoolean(parent, "visibility", isVisibilityVisible, false)
        JsonUtil.putBoolean(parent, "fpsCounter", isFpsCounterVisible, false)
        // Always written, so a stored false is kept and is not replaced on read by the
        // feature-flag-and-debug default.
        JsonUtil.setBoolean(parent, "nanoMonitor", isNanoMonitorVisible)
        JsonUtil.putBoolean(parent, "tomorrowVisible", isTomorrowVisible, false)
        JsonUtil.putBoolean(parent, "a", isA, false)
        JsonUtil.putBoolean(parent, "b", isB, false)
        JsonUtil.putBoolean(parent, "c", isC, false)
        // Same as nanoMonitor: the read default is BuildFlags.isDebug, so the value is always
        // written to keep an explicit false in a debug build.
        JsonUtil.setBoolean(parent, "on", isDebugMode)
        JsonUtil.putBoolean(parent, "isLandscapesLockingDisabled", isLandscapesLockingDisabled, false)
        JsonUtil.putBoolean(parent, "isSplashAdsDisabled", isSplashAdsDisabled, false)
        // The stored values may be null. They go through setString as they are, with no default.
        JsonUtil.setString(parent, "yoserverName", yoServerName)
        JsonUtil.setString(parent, "mapServerName", mapServerName)
        JsonUtil.setString(parent, "locationServiceId", locationServiceId)
        JsonUtil.setInt(parent, "minHoursToFillScreen", minHoursToFillScreen)
    }


    /**
     * The child node is named "parallax". Its fields round-trip through their own doReadJson and
     * doWriteJson.
     */
    object Parallax : OptionsNode("parallax") {
        var isPanelVisible by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var isEnabled by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        /**
         * quality starts at -1, and focus and speedRps start at NaN. The read side uses these same
         * values as defaults.
         */
        var quality by Delegates.observable(-1) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var focus by Delegates.observable(Float.NaN) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var radius by Delegates.observable<Point?>(null) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var isRadiusLocked by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var isSpeedVisible by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var speedRps by Delegates.observable(Float.NaN) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }

        override fun doReadJson(json: JsonObject?) {
            isPanelVisible = JsonUtil.getBoolean(json, "panel", false)
            isEnabled = JsonUtil.getBoolean(json, "enabled", false)
            quality = JsonUtil.getInt(json, "quality", -1)
            focus = JsonUtil.getFloat(json, "focus", Float.NaN)
            // radius is assigned only when a "radius" object is present. Unlike the other fields,
            // a missing key leaves the previous radius in place rather than resetting it to null.
            JsonUtil.getJsonObject(json, "radius")?.let {
                // The x and y values are read with readFloat and no default, unlike the getFloat
                // calls for focus and speedRps.
                radius = Point(JsonUtil.readFloat(it, "x"), JsonUtil.readFloat(it, "y"))
            }
            isRadiusLocked = JsonUtil.getBoolean(json, "radiusLock", false)
            isSpeedVisible = JsonUtil.getBoolean(json, "speedVisible", false)
            speedRps = JsonUtil.getFloat(json, "speedRps", Float.NaN)

        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // Every field here is written with a set call, so each key is written on every save.
            JsonUtil.setBoolean(parent, "panel", isPanelVisible)
            JsonUtil.setBoolean(parent, "enabled", isEnabled)
            JsonUtil.setInt(parent, "quality", quality)
            JsonUtil.setFloat(parent, "focus", focus)
            // The nested "radius" object is written only when radius is non-null. Together with
            // the read side, a null radius is simply absent from the JSON.
            radius?.let {
                JsonUtil.putObject(parent, "radius").let { radius ->
                    JsonUtil.setFloat(radius, "x", it.x)
                    JsonUtil.setFloat(radius, "y", it.y)
                }
            }
            JsonUtil.setBoolean(parent, "radiusLock", isRadiusLocked)
            JsonUtil.setBoolean(parent, "speedVisible", isSpeedVisible)
            JsonUtil.setFloat(parent, "speedRps", speedRps)
        }

    }

    /**
     * Kotlin runs property initializers and init blocks in source order, so parallax is already
     * assigned when this block runs on first access to DebugOptions.
     */
    init {
        addChild(parallax)
    }
}
