/*
 * Edits how softly the sky mask's edge is blurred and shows the result live. Three sliders feed
 * updatePreview, which blurs the mask between the base and source bitmaps. The outline slider also
 * rewrites the radius and sampling sliders, which can then be tuned on their own. onPhotoLoaded
 * restores the stored value and wires the listeners; unless the photo came from the camera, it
 * also loads full-size bitmaps into bitmapCache and recomputes. onPreviewExit writes the slider
 * values into a manifest copy, and onDestroy recycles the cache and cancels a pending load.
 */
package app.eraser

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import app.log.SkyLog
import com.google.android.material.slider.Slider
import app.bridge.BuildFlags
import core.Clock
import i18n.Strings
import rs.lib.mp.task.Task2
import ui.ViewUtils
import yo.app.R

open class BlurFragment : SkyEraserPreviewFragment("BlurFragment") {
    /**
     * Reused for each preview with radius and scale overwritten; it holds NaN until the first
     * update.
     */
    private val blurParams2 = BlurParams(Float.NaN, Float.NaN)
    /**
     * Non-null only while the full-size load runs; loadFullSizePhotoAndMask requires it to be
     * null, and hideProgress checks it.
     */
    private var loadTask: Task2? = null
    private val bitmapCache = BitmapCache()
    private fun findSamplingSlider(): Slider {
        return rootView.findViewById<View>(R.id.blur_sampling) as Slider
    }

    /**
     * Undoes the division by 0.9 done in onOutlineChanged: a slider value of 0.1667 gives back a
     * scale of 0.15.
     */
    private fun getSampleScale(): Float {
        return findSamplingSlider().value * 0.9f
    }
    private val blurContainer: View
        get() = rootView.findViewById(R.id.blur_container)

    private val rootView: View
        get() = requireView()

    private val cropViewContainer: View
        get() = rootView.findViewById(R.id.crop_view_container)

    init {
        mode = Mode.MODE_BLUR
    }

    private fun getSourceBitmap(): Bitmap {
        // Prefers the full-size preview loaded in the background and falls back to photoData's
        // bitmap; it throws when both are null, and photoData must be non-null.
        return bitmapCache.previewBitmap ?: photoData!!.sourceBitmap ?: throw IllegalStateException("Required value was null.")
    }

    private fun findOutlineSlider(): Slider {
        return blurContainer.findViewById(R.id.outline)
    }

    private fun findTitleView(): TextView {
        return blurContainer.findViewById(R.id.title)
    }

    override fun onPhotoLoaded() {
        ViewUtils.setVisible(blurContainer, true)
        ViewUtils.setVisible(cropViewContainer, false)
        val photoData = photoData ?: return
        val info = photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val defaultView = info.defaultView
        val manifest = defaultView.manifest
        // The stored value is the normalized radius slider position written by onPreviewExit.
        // Because onOutlineChanged sets the radius slider equal to the outline, the value restores
        // the outline directly (0.5 stays 0.5), and 24 * x / 24 leaves it unchanged; NaN means no
        // stored blur.
        var blurVisualScale = manifest.maskBlurRadius
        if (blurVisualScale.isNaN()) blurVisualScale = 0f
        findTitleView().text = Strings.get("Sky edge")
        findOutlineSlider().value = 24 * blurVisualScale / 24
        findOutlineSlider().addOnChangeListener { slider: Slider, value: Float, fromUser: Boolean -> onOutlineSliderChanged(slider, value, fromUser) }
        findOutlineSlider().labelBehavior = 2
        findRadiusSlider().addOnChangeListener { slider: Slider, value: Float, fromUser: Boolean -> onRadiusSliderChanged(slider, value, fromUser) }
        // The range 0.1..1 covers what onOutlineChanged writes, from 0.2/0.9 ≈ 0.222 at outline 0
        // to 0.1/0.9 ≈ 0.111 at outline 1.
        findSamplingSlider().setValueFrom(0.1f)
        findSamplingSlider().setValueTo(1f)
        findSamplingSlider().addOnChangeListener { slider: Slider, value: Float, fromUser: Boolean -> onSamplingSliderChanged(slider, value, fromUser) }
        // Builds the first preview from photoData's bitmaps; the full-size load recomputes it
        // later.
        onOutlineChanged()
        if (!photoData.isFromCamera) {
            loadFullSizePhotoAndMask()
        }
    }

    private fun getBaseBitmap(): Bitmap {
        return bitmapCache.baseBitmap ?: photoData!!.baseBitmap ?: throw IllegalStateException("Required value was null.")
    }

    override fun onPreviewExit() {
        val photoData = photoData ?: return
        val info = photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val manifest = info.manifest
        // Edits go to a copy; with verifyManifests on, the copy's string form must match the
        // original or this throws.
        val copy = manifest.copy()
        if (BuildFlags.verifyManifests) {
            if (manifest.toString() != copy.toString()) {
                throw IllegalStateException("manifests mismatch")
            }
        }
        val defaultView = copy.defaultView
        // Radii under 2 count as no blur: a slider value of 0.03 gives radius 1.72, toInt 1, so
        // the stored blur is reset.
        if (blurRadius.toInt() > 1) {
            defaultView.maskBlurRadius = findRadiusSlider().value
            defaultView.maskBlurScale = findSamplingSlider().value
        } else {
            defaultView.resetMaskBlur()
        }
        info.manifest = copy
        info.apply()
        SkyLog.info(logTag, "doStoreChanges: fScale=" + findSamplingSlider().value + ", fRadius=" + findRadiusSlider().value)
    }

    private fun loadFullSizePhotoAndMask() {
        SkyLog.info(logTag, "loadFullSizePhotoAndMask")
        showProgress()
        // Throws IllegalStateException if a load is already in progress.
        check(loadTask == null)
        val info = photoData!!.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val mask = MaskProcessor(info.defaultView)
        loadTask = mask.createLoadTask()
        // Runs once. It stores the full-size bitmaps so getBaseBitmap and getSourceBitmap prefer
        // them, then posts onOutlineChanged to redo the preview from the outline slider.
        loadTask?.onFinishSignal?.addOnceLambda {
            SkyLog.info(logTag, "loadFullSizePhotoAndMask: loaded")
            hideProgress()
            bitmapCache.baseBitmap = mask.baseBitmap()
            bitmapCache.previewBitmap = mask.previewBitmap()
            Clock.instance().post { onOutlineChanged() }
            loadTask = null
        }
        loadTask?.start()
    }

    override fun hideProgress() {
        val loadTask = loadTask
        // Keeps the progress indicator while the full-size load is pending, so other callers
        // cannot hide it early.
        if (loadTask != null && !loadTask.isFinished()) {
            SkyLog.info(logTag, "hideProgress: skipping. Task is running")
            return
        }
        super.hideProgress()
    }

    private fun onRadiusChanged()
    {
        updatePreview(blurRadius, getSampleScale())
    }

    private fun onSamplingChanged()
    {
        updatePreview(blurRadius, getSampleScale())
    }

    private fun onOutlineChanged() {
        val outline = findOutlineSlider().value
        SkyLog.info(logTag, "onApplyOutline: outline=$outline")
        // Outline 0..1 maps to radius 1..25 and scale 0.2..0.1; for example, 0.5 gives radius 13,
        // radius slider 0.5, scale 0.15 and sampling slider ≈ 0.1667.
        val radius = 1 + outline * 24
        findRadiusSlider().value = (radius - 1) / 24
        val scale = 0.2f - 0.1f * outline
        findSamplingSlider().value = scale / 0.9f
        updatePreview(radius, scale)
    }

    private fun updatePreview(radius: Float, scale: Float) {
        var previewBitmap: Bitmap;
        SkyLog.info(logTag, "updatePreview: scale=$scale, radius=$radius")
        blurParams2.radius = radius
        blurParams2.scale = scale
        // A radius in [1, 2) or NaN passes null params, so applyBlurMask gets no blur settings.
        previewBitmap = if (radius.isNaN() || radius.toInt() == 1) applyBlurMask(getBaseBitmap(), getSourceBitmap(), null)
        else applyBlurMask(getBaseBitmap(), getSourceBitmap(), blurParams2)
        onPreviewReady(previewBitmap)
    }

    private fun onOutlineSliderChanged(slider: Slider, value: Float, fromUser: Boolean) {
        // Only user drags mark the landscape changed; the values set in code by onOutlineChanged
        // arrive here with fromUser false and do not recompute again.
        if (fromUser) {
            isLandscapeUpdated = true
            onOutlineChanged()
        }
    }

    private fun onRadiusSliderChanged(slider: Slider, value: Float, fromUser: Boolean) {
        if (fromUser) {
            isLandscapeUpdated = true
            onRadiusChanged()
        }
    }

    private fun onSamplingSliderChanged(slider: Slider, value: Float, fromUser: Boolean) {
        if (fromUser) {
            isLandscapeUpdated = true
            onSamplingChanged()
        }
    }

    private fun findRadiusSlider(): Slider {
        return rootView.findViewById<View>(R.id.blur_radius) as Slider
    }

    private val blurRadius: Float get()    {
        // Maps the radius slider's 0..1 to a blur radius of 1..25.
        return 1 + (findRadiusSlider().value) * 24
    }

    /**
     * Holds the full-size bitmaps used for the blur preview.
     */
    class BitmapCache internal constructor() {
        /**
         * Full-size bitmaps from MaskProcessor; they stay null until the background load finishes.
         */
        var baseBitmap: Bitmap? = null
        var previewBitmap: Bitmap? = null
        /**
         * The references are kept after recycling, so nothing may read these bitmaps afterwards.
         */
        fun recycleBitmaps() {
            baseBitmap?.recycle()
            previewBitmap?.recycle()
        }
    }

    override fun onDestroy() {
        bitmapCache.recycleBitmaps()
        val loadTask = loadTask
        if (loadTask != null) {
            // Removes the finish handler before cancelling, so it cannot write into the recycled
            // cache or call hideProgress.
            loadTask.onFinishSignal.clear2()
            loadTask.cancel()
            this.loadTask = null
        }
        super.onDestroy()
    }

    companion object
}
