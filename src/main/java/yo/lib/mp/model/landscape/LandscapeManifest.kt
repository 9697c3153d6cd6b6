/*
 * Holds one landscape's manifest: its name, type, versions, publish flag, pan limits, pivot and
 * undisclosed size for each orientation, optional UI descriptors, and a list of view manifests
 * whose first entry is the default view. readJson fills the fields from a parsed JSON object, and
 * deserialize parses a string, reads it and then seals. writeJson, serializeToString and toString
 * go the other way, and copy builds a new unsealed manifest from this one. Setters that call
 * assertSeal must run before seal(), and doSeal passes the seal on to every view and both
 * orientation infos. Almost every accessor calls assertThread, so an instance has to stay on the
 * thread it is bound to.
 */
package yo.lib.mp.model.landscape

import math.FloatRounding
import app.bridge.ErrorReporter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pixi.FloatPoint
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.thread.ThreadBoundObject
import json.JsonHelper
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi

class LandscapeManifest : ThreadBoundObject() {
    companion object {
        /**
         * Initial formatVersion of a manifest built in code; readJson uses 1 instead when
         * "formatVersion" is absent, so files without the key read as format 1.
         */
        const val CURRENT_FORMAT_VERSION = 2
        const val KEY_WIDTH = "width"
        const val KEY_HEIGHT = "height"
        const val KEY_UNDISCLOSED_SIZE = "undisclosedSize"
    }

    /**
     * The setter fails once the manifest is sealed and skips the assignment when the value is
     * unchanged.
     */
    var name: String? = null
        get() {
            assertThread()
            return field
        }
        set(name) {
            assertThread()
            assertSeal()
            if (field == name) return
            field = name
        }

    var type: String? = null
        get() {
            assertThread()
            return field
        }
        set(type) {
            assertSeal()
            assertThread()
            if (field == type) return
            field = type
        }
    /**
     * Never empty after construction or readJson; index 0 is the default view, which readJson
     * reads from the root object itself.
     */
    val views = ArrayList<LandscapeViewManifest>()

    /**
     * Landscape version
     */
    var version = 1
        private set

    /**
     * Manifest version
     */
    var formatVersion = CURRENT_FORMAT_VERSION
        private set
    /**
     * readJson, writeJson and copy do not touch this field, so it keeps -1 unless set from
     * outside.
     */
    @JvmField
    var drawableId = -1

    /**
     * "undisclosedSize", "pivot" parameters.
     * May be null.
     */
    private var landscapeInfo: OrientationInfo? = null
        /**
         * Every assignment, including those in readJson and resetDisplayModeParams, fails after
         * seal; getOrientationInfo(2) returns this value.
         */
        private set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    /**
     * "undisclosedSize", "pivot" parameters.
     * May be null.
     */
    private var portraitInfo: OrientationInfo? = null
        /**
         * getOrientationInfo(1) returns this value; it is null when the JSON has no "portrait"
         * object or its size has no width.
         */
        private set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    /**
     * If true, pan-down is allowed, otherwise not
     */
    @JvmField
    var isPanDownAllowed = true
    /**
     * NaN means no limit was given; readJson defaults both to NaN when the key is absent, and
     * writeJson hands the value to putFloat unchanged.
     */
    var yMinPan = Float.NaN
    var yMaxPan = Float.NaN

    /**
     * In manifest JSON equals to key "allowPublish".
     */
    var isPublishingAllowed = false

    /**
     * readJson sets this from the "propertiesUi" array, or null if there is none; writeJson does
     * not write it.
     */
    var propertiesUi: LandscapePropertiesUi? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    var surpriseMenuUi: LandscapeSurpriseMenuUi? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    /**
     * Gives defaultView an entry before any readJson; copy and readJson clear this placeholder
     * before adding their own views.
     */
    init {
        views.add(LandscapeViewManifest(this))
    }

    /**
     * Returns null when the object under name is absent, or when it has an undisclosedSize object
     * without a width. Otherwise pivot x and y default to 0 when missing, and width and height are
     * passed through FloatRounding.roundToInt and stored back as floats.
     */
    private fun readOrientationJson(response: JsonObject, name: String): OrientationInfo? {
        assertThread()
        var result: OrientationInfo? = null
        val o = JsonUtils.getChild(response, name)
        if (o != null) {
            var pivot = JsonUtils.getChild(o, "pivot")
            result = OrientationInfo()
            result.pivot = MutablePoint(
                JsonUtils.getNumber(pivot, "x", 0).toFloat(),
                JsonUtils.getNumber(pivot, "y", 0).toFloat()
            )
            val undisclosedSize = JsonUtils.getChild(o, KEY_UNDISCLOSED_SIZE)
            val size = FloatPoint()
            // Only an undisclosedSize object that lacks width rejects the whole orientation; an
            // absent undisclosedSize object falls through to the reads below.
            if (undisclosedSize != null && !JsonUtils.hasKey(undisclosedSize, KEY_WIDTH)) {
                ErrorReporter.debug(IllegalStateException("width missing"))
                return null
            }
            size.x = FloatRounding.roundToInt(JsonUtils.getFloat(undisclosedSize, KEY_WIDTH)).toFloat()
            size.y = FloatRounding.roundToInt(JsonUtils.getFloat(undisclosedSize, KEY_HEIGHT)).toFloat()
            result.undisclosedSize = size
        }
        return result
    }

    /**
     * Returns null when no array is stored under name; otherwise returns a new
     * LandscapePropertiesUi filled by its own readJson.
     */
    private fun readPropertiesUi(response: JsonObject, name: String): LandscapePropertiesUi? {
        assertThread()
        val o = JsonUtils.getArray(response, name)
        var result: LandscapePropertiesUi? = null
        if (o != null) {
            result = LandscapePropertiesUi()
            result.readJson(o)
        }
        return result
    }

    /**
     * Same pattern as readPropertiesUi, building a LandscapeSurpriseMenuUi from the array under
     * name.
     */
    private fun readSurpriseMenuUi(response: JsonObject, name: String): LandscapeSurpriseMenuUi? {
        assertThread()
        val o = JsonUtils.getArray(response, name)
        var result: LandscapeSurpriseMenuUi? = null
        if (o != null) {
            result = LandscapeSurpriseMenuUi()
            result.readJson(o)
        }
        return result
    }

    /**
     * Writes into the object stored under key, reusing it if the map already has one, with pivot
     * and size rounded to ints. The pivot is already in the map when a NaN width throws; height is
     * written without a check.
     */
    private fun writeOrientationJson(
        info: OrientationInfo,
        map: MutableMap<String, JsonElement>,
        key: String
    ) {
        assertThread()
        val infoMap = JsonUtils.getOrCreateObject(map, key)
        val pivot = JsonUtils.getOrCreateObject(infoMap, "pivot")
        JsonUtils.putNumber(pivot, "x", FloatRounding.roundToInt(info.pivot.x))
        JsonUtils.putNumber(pivot, "y", FloatRounding.roundToInt(info.pivot.y))
        if (info.undisclosedSize.x.isNaN()) {
            throw RuntimeException("width missing")
        }
            val undisclosedSizeMap = JsonUtils.getOrCreateObject(infoMap, KEY_UNDISCLOSED_SIZE)
            JsonUtils.putNumber(
                undisclosedSizeMap, KEY_WIDTH, FloatRounding.roundToInt(info.undisclosedSize.x)
            )
            JsonUtils.putNumber(
                undisclosedSizeMap, KEY_HEIGHT, FloatRounding.roundToInt(info.undisclosedSize.y)
            )
    }

    /**
     * The copy is assigned through its setters while it is still unsealed, so this works on a
     * sealed source. Orientation infos are copied point by point, and each view is copied with the
     * new manifest as its owner.
     */
    fun copy(): LandscapeManifest {
        assertThread()
        val c = LandscapeManifest()
        c.isPublishingAllowed = isPublishingAllowed
        c.version = version
        c.formatVersion = formatVersion
        c.type = type
        c.name = name
        c.isPanDownAllowed = isPanDownAllowed
        c.yMinPan = yMinPan
        c.yMaxPan = yMaxPan
        c.portraitInfo = portraitInfo?.copy()
        c.landscapeInfo = landscapeInfo?.copy()
        // Removes the placeholder view from the constructor, so the copy's views line up with the
        // source's index for index.
        c.views.clear()
        for (view in views) {
            c.views.add(view.copy(c))
        }
        return c
    }

    /**
     * Because seal follows readJson, any later call to readJson or to a guarded setter on this
     * instance fails.
     */
    fun deserialize(string: String) {
        val json = JsonUtils.parseJson(string)
        readJson(JsonHelper.asObject(json))
        seal()
    }

    /**
     * Sealing the manifest alone would leave views and orientation infos mutable; these calls seal
     * them as well.
     */
    override fun doSeal() {
        for (view in views) {
            view.seal()
        }
        portraitInfo?.seal()
        landscapeInfo?.seal()
    }

    /**
     * Never out of range, because init and readJson both leave at least one view in the list.
     */
    val defaultView: LandscapeViewManifest
        get() {
            return views[0]
        }

    /**
     * 1 selects portrait and 2 selects landscape; any other value throws. The result is null when
     * that orientation was not read or was reset.
     */
    fun getOrientationInfo(orientation: Int): OrientationInfo? {
        assertThread()
        return when (orientation) {
            1 -> portraitInfo
            2 -> landscapeInfo
            else -> throw IllegalArgumentException("orientation=" + orientation)
        }
    }

    fun hasView(viewId: String): Boolean {
        assertThread()
        return views.find { it.id == viewId } != null
    }

    /**
     * Parses JSON Object. Does not fire events.
     */
    fun readJson(node: JsonObject) {
        // Must run before seal, because the assignments below go through setters that assert the
        // manifest is unsealed. type falls back to "picture", formatVersion to 1 and version to 1.
        assertThread()
        var type = JsonUtils.getString(node, "type") ?: "picture"
        isPublishingAllowed = JsonUtils.getBoolean(node, "allowPublish", false)
        name = JsonUtils.getString(node, "name")
        this.type = type
        version = JsonUtils.getNumber(node, "version", 1)
        formatVersion = JsonUtils.getNumber(node, "formatVersion", 1)
        isPanDownAllowed = JsonUtils.getBoolean(node, "panDown", true)
        yMinPan = JsonUtils.getFloatOrDefault(node, "yMinPan", Float.NaN)
        yMaxPan = JsonUtils.getFloatOrDefault(node, "yMaxPan", Float.NaN)

        // Both infos are replaced on every call, so an orientation missing from this JSON becomes
        // null even if it was set before.
        portraitInfo = readOrientationJson(node, "portrait")
        landscapeInfo = readOrientationJson(node, "landscape")
        propertiesUi = readPropertiesUi(node, "propertiesUi")
        surpriseMenuUi = readSurpriseMenuUi(node, "surpriseMenuUi")
        // Rebuilds the list: first a view read from the root object with no id assigned, then one
        // view for each entry of the "views" array.
        views.clear()
        val view = LandscapeViewManifest(this)
        view.readJson(node)
        views.add(view)
        val viewObjectArray = JsonUtils.getArray(node, "views")
        if (viewObjectArray != null) {
            for (childOneOfJson in viewObjectArray) {
                val viewObject = JsonHelper.asObject(childOneOfJson)
                val viewManifest = LandscapeViewManifest(this)
                // The id comes from the entry's "id" key and is set before the view reads the rest
                // of the object.
                viewManifest.id = JsonUtils.getString(viewObject, "id")
                viewManifest.readJson(viewObject)
                views.add(viewManifest)
            }
        }
        if (views.size == 0) {
            throw IllegalStateException("myViews size is 0")
        }
    }

    /**
     * After this, getOrientationInfo returns null for both orientations and writeJson leaves out
     * "portrait" and "landscape"; it fails on a sealed manifest.
     */
    fun resetDisplayModeParams() {
        assertThread()
        landscapeInfo = null
        portraitInfo = null
    }

    /**
     * LinkedHashMap keeps insertion order, so keys appear in the order writeJson puts them.
     */
    fun serializeToString(): String {
        var map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        var jo = JsonObject(map)
        return JsonUtils.toJsonString(jo)
    }

    /**
     * If info is null, removes info for a given orientation.
     */
    fun setOrientationInfo(orientation: Int, info: OrientationInfo?) {
        // Passing 1 or 2 with null clears that orientation; any other orientation throws. The call
        // fails once sealed.
        assertSeal()
        assertThread()
        when (orientation) {
            1 -> portraitInfo = info
            2 -> landscapeInfo = info
            else -> throw IllegalArgumentException("orientation=" + orientation)
        }
    }

    /**
     * Produces the same JSON text as serializeToString, but also checks the thread before building
     * it.
     */
    override fun toString(): String {
        assertThread()
        var map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        var jo = JsonObject(map)
        return JsonUtils.toJsonString(jo)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        // "id" always gets the same fixed string rather than a value from this manifest.
        JsonUtils.putString(map, "id", "#missing-on-purpose")
        JsonUtils.putBoolean(map, "allowPublish", isPublishingAllowed, false)
        JsonUtils.putNumber(map, "version", version)
        JsonUtils.putNumber(map, "formatVersion", formatVersion)
        JsonUtils.putString(map, "type", type)
        JsonUtils.putString(map, "name", name)
        JsonUtils.putBoolean(map, "panDown", isPanDownAllowed, true)
        JsonUtils.putFloat(map, "yMinPan", yMinPan)
        JsonUtils.putFloat(map, "yMaxPan", yMaxPan)
        // An orientation object is written only when its info is non-null; writeOrientationJson
        // throws if the width is NaN.
        if (portraitInfo != null) {
            writeOrientationJson(portraitInfo!!, map, "portrait")
        }
        if (landscapeInfo != null) {
            writeOrientationJson(landscapeInfo!!, map, "landscape")
        }
        // Only the default view is written, into the root map, matching readJson reading it from
        // the root object; the other views and the UI descriptors are not written.
        views[0].writeJson(map)
    }

    /**
     * Both values are lateinit, so reading either one before it is set throws
     * UninitializedPropertyAccessException; setters fail after seal.
     */
    class OrientationInfo : ThreadBoundObject() {
        var pivot: MutablePoint
            get() {
                assertThread()
                return _pivot
            }
            set(value) {
                assertThread()
                assertSeal()
                _pivot = value
            }

        private lateinit var _pivot: MutablePoint

        /**
         * Undisclosed (invisible) part of the stage.
         */
        var undisclosedSize: FloatPoint
            get() {
                assertThread()
                return _undisclosedSize
            }
            set(value) {
                assertThread()
                assertSeal()
                _undisclosedSize = value
            }

        private lateinit var _undisclosedSize: FloatPoint

        /**
         * Copies only the values that are initialized, into new point objects so the copy never
         * shares points with the source; the copy is unsealed.
         */
        fun copy(): OrientationInfo {
            var c = OrientationInfo()
            if (::_pivot.isInitialized) {
                c._pivot = MutablePoint()
                c._pivot.copyFrom(_pivot)
            }
            if (::_undisclosedSize.isInitialized) {
                c._undisclosedSize = FloatPoint()
                c._undisclosedSize.copyFrom(_undisclosedSize)
            }
            return c
        }

        /**
         * Compares values after FloatRounding.roundToInt, so small float differences that round to
         * the same int count as equal. It reads through the getters, which need both values set
         * and the bound thread.
         */
        override fun equals(other: Any?): Boolean {
            var result = false
            if (other !is OrientationInfo) return result
            if (this === other) result = true else {
                result = FloatRounding.roundToInt(pivot.x) == FloatRounding.roundToInt(other.pivot.x) &&
                    FloatRounding.roundToInt(pivot.y) == FloatRounding.roundToInt(other.pivot.y) &&
                    FloatRounding.roundToInt(undisclosedSize.y) == FloatRounding.roundToInt(other.undisclosedSize.y) &&
                    FloatRounding.roundToInt(undisclosedSize.x) == FloatRounding.roundToInt(other.undisclosedSize.x)
            }
            return result
        }

        /**
         * This hashes the same rounded values that equals compares, so two infos that are equal
         * hash the same.
         */
        override fun hashCode(): Int {
            var h = FloatRounding.roundToInt(pivot.x)
            h = h * 31 + FloatRounding.roundToInt(pivot.y)
            h = h * 31 + FloatRounding.roundToInt(undisclosedSize.x)
            return h * 31 + FloatRounding.roundToInt(undisclosedSize.y)
        }
    }
}
