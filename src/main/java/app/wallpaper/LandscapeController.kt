/*
 * Maps the wallpaper's horizontal scroll position onto the landscape view's pan ratio.
 * setScrollRatio stores an offset, and onPrepare seeds it from engine.offsetX.
 * reflectCurrentXOffset then combines the stored offset with a pivot read from the landscape
 * manifest and with WallpaperOptions, and asks the GL view to render. prepareSettings posts work
 * to the host's thread controller, so the dense flag and the pan are applied on that thread.
 */
package app.wallpaper

import app.bridge.Callback2
import log.Log2
import landscape2.LandscapeContext
import notification.WallpaperOptions
import sensor.AccelerometerController
import app.bridge.BuildFlags
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.LandscapeController as YoLandscapeController
import yo.wallpaper.Wallpaper.WallpaperEngine

/**
 * Wallpaper landscape controller adds support for landscape X offset.
 */
class LandscapeController(private val engine: WallpaperEngine, host: LandscapeHost, context: LandscapeContext): YoLandscapeController(host, context) {
    private var scrollRatio = 0f

    init {
        context.name = "Wallpaper"
        context.clipMode = "clip"
        context.revision = 4
        // Dense is off in debug builds at first; prepareSettings later replaces it with the
        // parallax option.
        context.dense = !BuildFlags.debug
    }

    private fun reflectCurrentXOffset() {
        val landscape = host.landscape
        val manifest = landscape.requireLandscapeInfo().manifest
        val info = manifest.getOrientationInfo(1)
        // The manifest pivot is divided by seasonCount, and 0.5 is used when there is no
        // orientation info.
        var pivotX = if (info != null) (info.pivot.x / landscape.seasonCount) else .5f
        if (!WallpaperOptions.isCentered) {
            pivotX = 0f
        }
        val xOffset = if (WallpaperOptions.isLocked) 0f else scrollRatio
        // Interpolates from pivotX (offset 0) to 1 (offset 1). For example, pivotX 0.25 and offset
        // 0.5 give 0.75*0.5+0.25 = 0.625. When locked, the result is pivotX; when not centered,
        // the offset passes through unchanged.
        val scrollXRatio = (1 - pivotX) * xOffset + pivotX
        Log2.debug("reflectCurrentXOffset(), pivotX=$pivotX, xOffset=$xOffset, scrollXRatio=$scrollXRatio")
        // The pan is applied only after the landscape is initialized, but a render is requested
        // either way.
        if (landscape.isInitialized()) {
            landscape.requiredView.setXPanRatio(scrollXRatio)
        }
        engine.glView.requestRender()
    }

    override fun attachLandscape(landscape: Landscape) {
        super.attachLandscape(landscape)
        host.name = "Wallpaper"
    }

    override fun onPrepare() {
        setScrollRatio(engine.offsetX)
    }

    override fun prepareSettings() {
        // Read on the calling thread and captured, so the posted callback applies this snapshot.
        val dense = WallpaperOptions.parallax.isEnabled
        host.threadController.post(object : Callback2 {
            override fun run() {
                host.context.dense = dense
                reflectCurrentXOffset()
            }
        })
    }

    override fun getLandscapeView(): AccelerometerController {
        return engine.controller.accelerometer
    }

    /**
     * Sets the horizontal scroll ratio and updates the landscape.
     */
    fun setScrollRatio(value: Float) {
        scrollRatio = value
        reflectCurrentXOffset()
    }
}
