/*
 * Describes one landscape view and moves it between JSON and memory: readJson fills every field
 * from a node, taking a fixed default for each absent key, and writeJson puts them back into a map
 * under the same keys. The depth, parallax and water objects are held twice: parsed into
 * DepthInfo, ParallaxInfo and WaterConfig for use, and kept as raw JsonObject for writing back.
 * The setters of wantSky, wasSkyAutoMasked, horizonLevel and both blur values call assertSeal, and
 * readJson and writeJson call assertThread, so those paths depend on the seal state and thread
 * that ThreadBoundObject keeps. copy builds a field-by-field twin for another manifest.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.thread.ThreadBoundObject

/**
 * One view of a landscape manifest. The default view is read from the manifest's root object,
 * further views from the "views" array. -1 means "not set" for horizonLevel and hudConflictLevel,
 * NaN for the mask blur values.
 */
class LandscapeViewManifest(val manifest: LandscapeManifest) : ThreadBoundObject() {
    /**
     * Neither readJson nor writeJson touches it; the caller sets it, and copy carries it over.
     * LandscapeViewInfo picks the manifest's default view when its id is null.
     */
    var id: String? = null

    var width = 0
    var height = 0
    var rotation = 0
    var entranceMode = 0
    var photoAuthor: String? = null
    var photoUrl: String? = null
    var hudConflictLevel = -1

    var wantSky = false
        set(value) {
            assertSeal()
            field = value
        }

    var wasSkyAutoMasked = false
        set(value) {
            assertSeal()
            field = value
        }

    var horizonLevel = -1
        set(value) {
            assertSeal()
            field = value
        }

    val isHorizonLevelSet: Boolean
        get() = horizonLevel != -1

    var maskBlurRadius = Float.NaN
        set(value) {
            assertSeal()
            field = value
        }

    var maskBlurScale = Float.NaN
        set(value) {
            assertSeal()
            field = value
        }

    var isOutlineBlurRequired = false

    var depthInfo: DepthInfo? = null
        private set
    private var depthJson: JsonObject? = null

    var parallaxInfo: ParallaxInfo? = null
        private set
    private var parallaxJson: JsonObject? = null

    /**
     * The manifest's "water" object; null when the landscape has no water.
     */
    var water: WaterConfig? = null
        private set
    private var waterJson: JsonObject? = null

    /** Turns the view by [angle] degrees (a multiple of 90, either way); [rotation] stays in 0..270. */
    fun rotate(angle: Int) {
        // Kotlin's % keeps the sign of the dividend, so the added 360 and the second % bring
        // negative sums into range: 0 - 90 gives -90, then 270; 270 + 90 gives 0.
        rotation = ((rotation + angle) % 360 + 360) % 360
    }

    fun resetHorizonLevel() {
        // Goes through the horizonLevel setter, so assertSeal applies here just as it does to a
        // direct assignment.
        horizonLevel = -1
    }

    fun resetMaskBlur() {
        maskBlurRadius = Float.NaN
        maskBlurScale = Float.NaN
    }

    fun readJson(node: JsonObject) {
        assertThread()
        width = JsonUtils.getInt(node, LandscapeManifest.KEY_WIDTH, 0)
        height = JsonUtils.getInt(node, LandscapeManifest.KEY_HEIGHT, 0)
        rotation = JsonUtils.getInt(node, "rotation", 0)
        entranceMode = JsonUtils.getInt(node, "entranceMode", 0)
        photoAuthor = JsonUtils.getString(node, "photoAuthor")
        photoUrl = JsonUtils.getString(node, "photoUrl")
        hudConflictLevel = JsonUtils.getInt(node, "hudConflictLevel", -1)
        // These values are assigned through the assertSeal setters, so reading is subject to the
        // same seal check as any other assignment.
        wantSky = JsonUtils.getBoolean(node, "wantSky", false)
        wasSkyAutoMasked = JsonUtils.getBoolean(node, "wasSkyAutoMasked", false)
        horizonLevel = JsonUtils.getInt(node, "horizonLevel", -1)
        maskBlurRadius = JsonUtils.getFloat(node, "maskBlurRadius", Float.NaN)
        maskBlurScale = JsonUtils.getFloat(node, "maskBlurScale", Float.NaN)
        isOutlineBlurRequired = JsonUtils.getBoolean(node, "outlineBlur", false)
        depthJson = JsonUtils.getChild(node, "depth")
        // An absent "depth" key leaves both the raw JSON and depthInfo null, replacing whatever an
        // earlier readJson set.
        depthInfo = depthJson?.let { DepthInfo().apply { readJson(it) } }
        parallaxJson = JsonUtils.getChild(node, "parallax")
        parallaxInfo = parallaxJson?.let { ParallaxInfo().apply { readJson(it) } }
        waterJson = JsonUtils.getChild(node, "water")
        water = waterJson?.let { WaterConfig.fromJson(it) }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        // Each default passed here matches readJson's fallback for the same key, so a value read
        // as its default is written with that same default.
        JsonUtils.putInt(map, LandscapeManifest.KEY_WIDTH, width, 0)
        JsonUtils.putInt(map, LandscapeManifest.KEY_HEIGHT, height, 0)
        JsonUtils.putInt(map, "rotation", rotation, 0)
        JsonUtils.putInt(map, "entranceMode", entranceMode, 0)
        JsonUtils.putString(map, "photoAuthor", photoAuthor)
        JsonUtils.putString(map, "photoUrl", photoUrl)
        JsonUtils.putInt(map, "hudConflictLevel", hudConflictLevel, -1)
        JsonUtils.putBoolean(map, "wantSky", wantSky, false)
        JsonUtils.putBoolean(map, "wasSkyAutoMasked", wasSkyAutoMasked, false)
        JsonUtils.putInt(map, "horizonLevel", horizonLevel, -1)
        JsonUtils.putFloat(map, "maskBlurRadius", maskBlurRadius)
        JsonUtils.putFloat(map, "maskBlurScale", maskBlurScale)
        JsonUtils.putBoolean(map, "outlineBlur", isOutlineBlurRequired, false)
        // Writes back the raw objects that readJson kept, not anything built from depthInfo,
        // parallaxInfo or water.
        JsonUtils.putElement(map, "depth", depthJson)
        JsonUtils.putElement(map, "parallax", parallaxJson)
        JsonUtils.putElement(map, "water", waterJson)
    }

    /**
     * Unsealed copy that belongs to the given manifest; depth and parallax infos are shared, as
     * only readJson sets them.
     */
    fun copy(manifest: LandscapeManifest): LandscapeViewManifest {
        val c = LandscapeViewManifest(manifest)
        c.id = id
        c.width = width
        c.height = height
        c.rotation = rotation
        c.entranceMode = entranceMode
        c.photoAuthor = photoAuthor
        c.photoUrl = photoUrl
        c.hudConflictLevel = hudConflictLevel
        c.wantSky = wantSky
        c.wasSkyAutoMasked = wasSkyAutoMasked
        c.horizonLevel = horizonLevel
        c.maskBlurRadius = maskBlurRadius
        c.maskBlurScale = maskBlurScale
        c.isOutlineBlurRequired = isOutlineBlurRequired
        c.depthInfo = depthInfo
        c.depthJson = depthJson
        c.parallaxInfo = parallaxInfo
        c.parallaxJson = parallaxJson
        // The copy holds the same WaterConfig instance, so a setMaskRect or setIceParameters call
        // on it shows in both views.
        c.water = water
        c.waterJson = waterJson
        return c
    }
}
