package app.weather.landscape

import device.ScreenDensity
import rs.lib.mp.pixi.DensityBuckets
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskOld

/**
 * Atlas task for landscape textures atlas
 */
class LandscapeAtlasTask(private val renderer: MpPixiRenderer) : TaskOld() {
    lateinit var atlasTask: TextureAtlasLoadTask
        private set
    var resolutionLevel: Int = 0

    fun onReady() {}

    /**
     * Reading this before doInit throws, since atlasTask is set only there.
     */
    val atlasTexture: TextureAtlas?
        get() = if (atlasTask.isSuccess) atlasTask.atlas else null

    /**
     * Atlas pixel size is 512 times the bucket scale; a bucket scale of 2 gives 1024.
     */
    private fun atlasPixelSizeForDensityLevel(r: Int): Int = (512 * (DensityBuckets.scaleFor(r))).toInt()

    override fun doFinish(e: TaskEvent) {
         super.doFinish(e)
         // A cancelled atlas load marks this task cancelled too, so callers do not treat it as
         // finished normally.
         if(atlasTask.isCancelled) {
             isCancelled = true
         }
    }

    override fun doInit() {
        var r = ScreenDensity.level()
        var scale = 1f
        // Level 5 uses the level 4 atlas, scaled up.
        if (r == 5) {
            r = 4
            // The texture scale is the ratio of the level 5 scale to the level 4 scale, so sprites
            // keep their level 5 size.
            scale = DensityBuckets.scaleFor(5) / DensityBuckets.scaleFor(4)
        }
        // Holds the level actually loaded, which is 4 when the screen level is 5.
        resolutionLevel = r
        atlasTask = TextureAtlasLoadTask(
            renderer,
            RecentCategoryRepository.pathFor(r),
            RecentCategoryRepository.folderIndexFor(r),
            2)
        atlasTask.premultiplyAlpha = true
        atlasTask.scale = scale
        atlasTask.mipLevel = atlasPixelSizeForDensityLevel(r)
        add(atlasTask)
    }
}
