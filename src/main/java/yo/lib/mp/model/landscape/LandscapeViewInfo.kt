package yo.lib.mp.model.landscape

/**
 * One view of a landscape info; its manifest is the view of the same id in the info's manifest
 * (a null id stands for the default view).
 */
class LandscapeViewInfo(val landscapeInfo: LandscapeInfo, val id: String?) {
    val hasManifest: Boolean
        get() = landscapeInfo.hasManifest && (id == null || landscapeInfo.manifest.hasView(id))

    val manifest: LandscapeViewManifest
        get() {
            val manifest = landscapeInfo.manifest
            if (id == null) return manifest.defaultView
            return manifest.views.find { it.id == id } ?: throw IllegalStateException("view manifest missing, id=$id")
        }

    /** The water of this view's manifest, which also keeps the rect its mask covers. */
    val water: WaterConfig?
        get() = manifest.water

    fun isNight(): Boolean = id == ID_NIGHT

    companion object {
        const val ID_NIGHT = "night"
    }
}
