/*
 * An abstract fragment that shows a landscape photo composited with its sky mask next to a GL
 * landscape view, in one of four modes: preview, horizon level, crop or blur. initViews builds the
 * GL view and a root task group holding a manual surface task and a manual bitmap task. The GL
 * surface event creates the Location and posts SelectLocationAction, setupMomentModel adds a
 * GL-thread preload task and completes the surface task, and when the root group finishes,
 * RefreshAction is posted to the GL thread. Loaded photo data becomes a preview bitmap through
 * onPreviewReady, which also completes the bitmap task. onGlPreloadFinished puts a LandscapeHost
 * on the GL stage, and horizon positions from previewView are written into the landscape manifest
 * on the host's thread. onDestroyView pauses the GL thread before it disposes the host, moment
 * model and location.
 */
package app.eraser

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import app.host.startup.AppContext
import app.log.SkyLog
import i18n.Strings
import system.AppHolder
import compositing.BitmapComposer
import app.bridge.Analytics
import app.bridge.BuildFlags
import core.Logger
import engine.GlEngine
import config.FeatureFlags
import horizon.HorizonLevelTask
import imaging.BlurMaskProcessor
import landscape2.LandscapeContext
import action.SkyAction
import landscape.photo2.PhotoData
import app.scene.registry.LandscapeContextImpl
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.BuilderTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ManualTask
import app.talbera.GlThreadController
import obrorio.GlLandscapeView
import app.sound2.SoundManager
import splash.SplashOverlay
import time.TimeUtils
import viewutils.InsetsUtils
import ui.ViewUtils
import yo.app.R
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.model.landscape.LandscapeViewManifest
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.skyeraser.ui.view.PreviewPhotoView

/**
 * Subclasses pass the tag and may override onPhotoDataProcessed and onCommitChanges; as
 * HorizonLevelListener, thumb moves in previewView reach onHorizonLevelChanged.
 */
abstract class SkyEraserPreviewFragment protected constructor(tag: String) : BaseSkyEraserFragment(tag),
    PreviewPhotoView.HorizonLevelListener {
    /**
     * Created by surfaceCreatedListener when the GL surface appears; disposed in onDestroyView
     * only if it was created.
     */
    internal lateinit var location: Location
    /**
     * Set by setupMomentModel; setupLandscape reads it, so it must be set first or the lateinit
     * access throws.
     */
    private lateinit var momentModel: MomentModel
    private lateinit var landscapeContext: LandscapeContext
    private lateinit var glView: GlLandscapeView

    /**
     * Looked up in initViews; onDestroyView touches it unconditionally, so initViews must have
     * run.
     */
    internal lateinit var previewView: PreviewPhotoView
    /**
     * Root task group from initViews; setupMomentModel adds the GL preload task to it, and its
     * finish callback is taskFinishListener.
     */
    private var loadTasks: TaskBase? = null

    /**
     * Completed from setupMomentModel through a post to the main thread.
     */
    private var surfaceTask: ManualTask? = null

    /**
     * Started in initViews and completed by the first onPreviewReady call.
     */
    private var bitmapLoadTask: ManualTask? = null
    private var gestureDetector: GestureDetector? = null

    /**
     * Non-null while a HorizonLevelTask runs; loadHorizonLevel requires it to be null, and it is
     * cleared on finish or when the view is destroyed.
     */
    private var horizonLoadTask: Task2? = null

    /**
     * Created at the end of onViewCreated and disposed in onDestroyView; applyBlurMask fails its
     * checkNotNull without it.
     */
    private var maskProcessor: BlurMaskProcessor? = null

    /**
     * Null when the manifest blur radius is NaN, in which case applyBlurMask uses the mask
     * unblurred.
     */
    private var blurParams: BlurParams? = null

    class BlurParams(
        var radius: Float,
        var scale: Float
    )

    enum class Mode {
        MODE_PREVIEW,
        MODE_HORIZON_LEVEL,
        MODE_CROP,
        MODE_BLUR
    }

    /**
     * Must be chosen before the view is created: onViewCreated, initViews and most callbacks
     * branch on it.
     */
    var mode = Mode.MODE_PREVIEW

    /**
     * Checked by the surface and task-finish listeners, which can fire after the view is gone.
     */
    internal var viewDestroyed = false
    /**
     * True only after setupLandscape; gates progress and splash hiding, scroll handling and
     * removal of the resize listener.
     */
    private var landscapeReady = false
    /**
     * Hour offset kept in [0, 24) once the first scroll has run.
     */
    internal var scrollOffset = -1f

    /**
     * px per hour
     */
    private var scrollStep = 0f
    /**
     * Owned by this fragment: a replaced bitmap is recycled in onPreviewReady, and the current one
     * in recycleResources.
     */
    private var previewBitmap: Bitmap? = null
    /**
     * Becomes true in setupLandscape; until then updateSkyHorizon only logs.
     */
    private var stageLoaded = false
    private var container: View? = null
    private lateinit var splashView: View
    /**
     * When positive, onCreateOptionsMenu inflates it instead of the mode-based menu.
     */
    private var menuRes = 0
    /**
     * Set by onBackPressed so that onPhotoLoaded cancels the navigator instead of completing it.
     */
    private var finishRequested = false
    /**
     * True while automatic horizon detection runs; it keeps onGlPreloadFinished from hiding the
     * progress in horizon mode.
     */
    private var horizonLoadPending = false
    private var cropButton: Button? = null
    /**
     * Set by acceptCrop so that onPhotoLoaded completes the crop step instead of cancelling it.
     */
    private var cropAccepted = false


    private var cropController: CropController? = null
    /**
     * Reused buffer, filled by updateBottomLayout.
     */
    private val locationInWindow = IntArray(2)
    /**
     * Reused x,y buffer for mapping a photo point through previewView.photoToView.
     */
    private val photoPointsArray = FloatArray(2)

    /**
     * Re-places the guide section whenever previewView lays out again in horizon mode; registered
     * in onPhotoDataLoaded.
     */
    private val layoutChangeListener: (View, Int, Int, Int, Int, Int, Int, Int, Int) -> Unit =
        { _, _, _, _, _, _, _, _, _ ->
            if (mode == Mode.MODE_HORIZON_LEVEL) {
                updateBottomLayout()
            }
        }

    /**
     * Horizon position in previewView pixels. In preview mode the "horizonLevel" argument, in
     * photo pixels and defaulting to the bitmap height, is mapped to the view: a level of 300 with
     * a 0.5 scale and a 10 px offset gives 160. In horizon mode it is the thumb position. Other
     * modes give -1, which updateHorizonLevel treats as nothing to apply.
     */
    private fun getHorizonLevel(): Int {
        if (mode == Mode.MODE_PREVIEW) {
            this.photoPointsArray[0] = 0.0f
            val arguments = requireArguments()
            val bitmap = checkNotNull(previewBitmap)
            this.photoPointsArray[1] = arguments.getInt("horizonLevel", bitmap.height).toFloat()
            // mapPoints rewrites the array in place; only the y result is used, so x is left at 0.
            previewView.photoToView.mapPoints(this.photoPointsArray)
            return this.photoPointsArray[1].toInt()
        }
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            return previewView.thumbVerticalPosition.toInt()
        }
        return -1
    }

    internal lateinit var landscapeHost: LandscapeHost

    override fun getTitle(): String {
        return when (mode) {
            Mode.MODE_HORIZON_LEVEL -> Strings.translate("Horizon Level")

            Mode.MODE_CROP -> Strings.translate("Pan and Crop")

            Mode.MODE_BLUR -> if (photoData.isNewLandscape()) Strings.translate("Sky edge") else Strings.translate("Edit Landscape")

            else -> Strings.translate("Preview")
        }
    }

    /**
     * In crop mode only the controller's modified flag counts, and no controller means no change.
     */
    override fun isLandscapeUpdated(): Boolean {
        return if (mode == Mode.MODE_CROP) cropController?.isModified() ?: false else super.isLandscapeUpdated()
    }

    /**
     * Before photo data exists the URI is always required; afterwards it follows the default
     * view's wantSky flag.
     */
    override fun requiresPhotoDataUri(): Boolean {
        if (photoData != null) {
            val info = checkNotNull(photoData.landscapeInfo)
            return info.manifest.defaultView.wantSky
        }
        return true
    }

    /**
     * The preview mode loads data only when it is missing; other modes follow the base class.
     */
    override fun shouldLoadPhotoData(): Boolean {
        return if (mode != Mode.MODE_PREVIEW) super.shouldLoadPhotoData() else isPhotoDataMissing()
    }

    protected open fun onPhotoDataProcessed() {}

    protected open fun onCommitChanges() {}

    /**
     * Edits a copy of the manifest and assigns it back before apply; relayout runs even when the
     * landscape has no info.
     */
    private fun applyHorizonLevel(landscape: Landscape, horizonLevel: Int) {
        landscape.info?.let {
            val manifest = it.manifest.copy()
            manifest.defaultView.horizonLevel = horizonLevel
            it.manifest = manifest
            it.apply()
        }

        landscape.relayout()
    }

    /**
     * Button placement depends on the new size, so the horizon buttons are set up again after the
     * next layout; crop mode forwards the change and returns, and blur mode rebuilds its buttons.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ViewUtils.doOnLayout(previewView) { this.setupHorizonButtons() }
        if (mode == Mode.MODE_CROP) {
            cropController?.onConfigurationChanged(newConfig)
            return
        }
        if (mode == Mode.MODE_BLUR) {
            setupBlurButtons()
        }
    }

    private fun getCropContainer(): ViewGroup {
        return requireView().findViewById<ViewGroup>(R.id.crop_view_container);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * The menu is cleared first so that repeated invalidateOptionsMenu calls do not stack items.
     * menuRes takes priority; crop mode uses the controller's menu when it has one, and every
     * other mode gets the empty menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        val i1 = menuRes
        if (i1 > 0) {
            inflater.inflate(i1, menu)
            return
        }
        if (mode == Mode.MODE_CROP) {
            val controller: CropController? = this.cropController
            if (controller != null) {
                val menuRes2 = controller.getMenuResId()
                if (menuRes2 > 0) {
                    inflater.inflate(menuRes2, menu)
                }
            }
        } else {
            inflater.inflate(R.menu.sky_eraser_empty_menu, menu)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.preview_layout, container, false)
        viewDestroyed = false
        return view
    }

    /**
     * Order matters: the horizon task's finish signal is cleared before cancelling so its callback
     * cannot touch destroyed views, and previewChanged is detached before viewDestroyed is raised.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        this.horizonLoadTask?.let {
            it.onFinishSignal.clear()
            it.cancel()
            horizonLoadTask = null
        }

        this.previewView.previewChanged = null
        viewDestroyed = true
        maskProcessor?.dispose()
        cropController?.onDestroyView()

        // glView is only created in initViews; without it there is nothing GL-related to release.
        if (!::glView.isInitialized) return

        // The GL view is taken out of the layout and its thread paused before the host and models
        // below are disposed.
        this.glView.let {
            (it.parent as ViewGroup).removeView(it)
            if (it.renderer.isRunning) {
                val glThreadController = it.renderer.getThreadController() as GlThreadController
                // The GL thread is stopped before the models below are disposed.
                glThreadController.isPaused = true
            }
        }

        if (::landscapeHost.isInitialized) {
            landscapeHost.let {
                // The resize listener is only added by setupLandscape, which is also the only
                // place that sets landscapeReady.
                if (landscapeReady) {
                    glView.renderer.onResize.removeLambda(resizeListener)
                }
                // The host is on the GL view's stage: it is disposed on the GL thread, even while paused.
                glView.renderer.getThreadController().addIdleCallback(it::dispose)
            }
        }

        if (::momentModel.isInitialized) {
            momentModel.dispose()
        }
        if (::location.isInitialized) {
            location.dispose()
        }
        glView.release()
        landscapeReady = false
    }

    /**
     * "forward" moves to the next editing step and "accept" commits and closes; any other item is
     * left to others.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.forward) {
            activateMode()
            return true
        }
        if (item.itemId != R.id.accept) return false
        acceptCrop()
        return true
    }

    /**
     * On API 29 and above this re-requests insets so that the listener set in initViews fills
     * previewView.insets.
     */
    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= 29) {
            this.previewView.requestApplyInsets()
        }
    }

    /**
     * In horizon mode the current thumb level is saved with commit, so leaving the screen persists
     * it.
     */
    override fun onStop() {
        if (mode == Mode.MODE_HORIZON_LEVEL && photoData != null) {
            saveHorizonLevel(true)
            val horizonLevel = landscapeInfo.manifest.defaultView.horizonLevel
            SkyLog.info(logTag, "onStop: level=%d", horizonLevel)
        }
        super.onStop()
    }

    /**
     * initViews must run first because the branches below and the photo load use previewView and
     * glView; blur and crop layouts are inflated into the crop container.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        val inflater = layoutInflater
        if (mode == Mode.MODE_BLUR) {
            inflater.inflate(R.layout.blur_configuration_layout, getCropContainer(), true)
            setupBlurButtons()
        } else if (mode == Mode.MODE_CROP) {
            // The crop analytics event is logged only for a fresh view, not a restored one.
            if (!isRestored) {
                Analytics.logEvent("dse_crop", null)
            }
            inflater.inflate(R.layout.cut_frame_fragment, getCropContainer(), true)
            // The crop controller starts non-interactive; onPhotoDataLoaded enables and shows it
            // once the photo arrives.
            val cropController = CropController(this)
            cropController.setInteractive(false)
            cropController.attach(getCropContainer())
            this.cropController = cropController
            this.cropButton = getCropContainer().findViewById<Button>(R.id.button)
            this.cropButton?.setOnClickListener { this.onNextClick(it) }
        }
        this.startPhotoDataLoad()
        this.maskProcessor = BlurMaskProcessor(this.activity)
    }

    /**
     * Crop mode completes only when saved or accepted and otherwise cancels, which trips the check
     * in dev builds. Other modes cancel when a back press asked to finish and complete otherwise.
     */
    override fun onPhotoLoaded() {
        if (mode == Mode.MODE_CROP) {
            if (this.isSaved() || this.cropAccepted) {
                navigator.complete()
            } else {
                check(!BuildFlags.isDevBuild)
                navigator.cancel()
            }
        } else if (this.finishRequested) {
            navigator.cancel()
        } else {
            navigator.complete()
        }
        super.onPhotoLoaded()
    }

    override fun onPhotoDataLoaded(photoData: PhotoData) {
        super.onPhotoDataLoaded(photoData)
        SkyLog.info(logTag, "onPhotoDataLoaded")
        val landscapeInfo = checkNotNull(photoData.landscapeInfo)
        val blurRadius: Float = landscapeInfo.defaultView.manifest.maskBlurRadius
        val photoBitmap = checkNotNull(photoData.photo)

        // NaN marks a missing blur radius. Otherwise a radius of 0.5 becomes 0.5 * 24 + 1 = 13.
        if (!java.lang.Float.isNaN(blurRadius)) {
            this.blurParams = BlurParams((blurRadius * 24.0f) + 1.0f, landscapeInfo.defaultView.manifest.maskBlurScale)
        }

        // Horizon mode shows the photo composited with the blurred mask, then places the hint,
        // guide and thumb limit.
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            val maskBitmap = checkNotNull(photoData.mask)
            this.onPreviewReady(this.applyBlurMask(photoBitmap, maskBitmap, this.blurParams))
            showHint(getGuideSection(), Strings.translate("Set horizon level"))
            updateBottomLayout()
            updateHorizonThreshold()
            // Removing before adding keeps repeated loads from registering the listener twice.
            this.previewView.removeOnLayoutChangeListener(layoutChangeListener)
            this.previewView.addOnLayoutChangeListener(layoutChangeListener)
        } else if (mode == Mode.MODE_BLUR) {
            if (photoData.isNewLandscape()) {
                cropButton?.text = Strings.translate("Next")
                menuRes = R.menu.sky_eraser_forward
            } else {
                cropButton?.text = Strings.doneText()
                menuRes = R.menu.sky_eraser_accept
            }
        } else if (mode == Mode.MODE_PREVIEW && isPhotoDataMissing()) {
            if (this.previewBitmap == null && photoData.photo != null && photoData.mask != null) {
                this.onPreviewReady(BitmapComposer.compose(getBlurStyle(landscapeInfo), photoData.photo, photoData.mask))
            }
        } else if (mode == Mode.MODE_CROP) {
            val canCompose = this.previewBitmap == null && photoData.photo != null && photoData.mask != null
            val wantSky = landscapeInfo.manifest.defaultView.wantSky
            if (!wantSky && photoData.photo != null || canCompose) {
                glView.visibility = if (!wantSky) View.INVISIBLE else View.VISIBLE
                scrollStep = getCropContainer().width / 24.0f
                // A null bitmap keeps the current preview but still wires layout updates and
                // completes the bitmap task.
                this.onPreviewReady(null)
                var bitmap = photoData.photo
                val maskBitmap = photoData.mask
                // Without a mask the raw photo goes to the crop controller.
                if (maskBitmap != null) {
                    bitmap = this.applyBlurMask(photoBitmap, maskBitmap, this.blurParams)
                }
                this.cropController?.let {
                    it.setPhoto(photoData, bitmap)
                    it.setEnabled(true)
                    it.setVisible(true)
                }
                this.cropButton?.text = Strings.doneText()
                previewView.inCropMode = true
            }
        }
        // Rebuilds the options menu so that a menuRes or crop menu chosen above takes effect.
        activity?.invalidateOptionsMenu()
        onPhotoDataProcessed()
    }


    public override fun recycleResources() {
        this.previewBitmap?.recycle()
        this.previewBitmap = null
        this.previewView.clearPhoto()
        this.cropController?.release()
        this.cropController = null
    }

    /**
     * The mask is blurred when params exist and the processor returns a bitmap; otherwise the mask
     * is used as is. Crop mode composes with style 0 and other modes with the landscape's style.
     * Only the temporary blurred mask is recycled, never the caller's mask. Throws if the composer
     * returns null.
     */
    protected fun applyBlurMask(photo: Bitmap, mask: Bitmap, params: BlurParams?): Bitmap {
        val maskProcessor = checkNotNull(maskProcessor)
        val bitmap = (if (params != null) maskProcessor.blur(mask, params.radius, params.scale) else null) ?: mask
        val blurStyle = if (mode == Mode.MODE_CROP) 0 else getBlurStyle(landscapeInfo)
        val outBitmap = BitmapComposer.compose(blurStyle, photo, bitmap)
        if (bitmap != mask) {
            bitmap.recycle()
        }
        return outBitmap!!
    }

    /**
     * The superclass gets the first chance. Blur mode commits and closes when save-on-exit is set
     * and something changed. Crop mode applies the crop first so that isLandscapeUpdated sees it.
     * An existing landscape with a moved horizon closes with finishRequested, so onPhotoLoaded
     * cancels. Returning false lets the default back handling run.
     */
    override fun onBackPressed(): Boolean {
        if (super.onBackPressed()) {
            return true
        }
        val currentPhotoData = photoData
        if (this.mode == Mode.MODE_BLUR && isSaveOnExit() && isLandscapeUpdated()) {
            onCommitChanges()
            close(true)
            return true
        }

        if (this.mode == Mode.MODE_CROP && isSaveOnExit()) {
            cropController?.applyCrop()
            if (isLandscapeUpdated()) {
                onCommitChanges()
                close(true)
                return true
            }
        }

        if (currentPhotoData != null && !photoData.isNewLandscape()) {
            if (previewView.isHorizonLevelChanged && isSaveOnExit()) {
                this.finishRequested = true
                close(true)
                return true
            }
        }

        return false
    }

    /**
     * In landscape orientation on a large layout the bottom button is used; otherwise the right
     * button in the blur container is used. Only one of them is visible.
     */
    private fun setupBlurButtons() {
        val useBottomButton = !isPortrait && FeatureFlags.isLargeLayout()

        // The view may already be gone when this runs from onConfigurationChanged.
        val rootView = this.view ?: return

        val blurContainer = rootView.findViewById<View>(R.id.blur_container)
        val bottomContainer = rootView.findViewById<View>(R.id.bottom_container)

        val bottomButton: View = bottomContainer.findViewById(R.id.button)
        var acceptButton: Button = blurContainer.findViewById(R.id.right_button)

        ViewUtils.setVisible(bottomButton, useBottomButton)
        ViewUtils.setVisible(acceptButton, !useBottomButton)

        if (useBottomButton) {
            acceptButton = bottomButton as Button
        }

        acceptButton.text = if (photoData.isNewLandscape()) Strings.translate("Next") else Strings.doneText()
        acceptButton.setOnClickListener { onForwardPressed() }
    }

    /**
     * In horizon mode both buttons are hidden, then one is shown. The button beside the photo is
     * used only in landscape orientation on a large layout with enough room; otherwise the bottom
     * button is used. A new landscape that wants sky gets "Next" and the forward menu; everything
     * else gets "Done" and the accept menu.
     */
    private fun setupHorizonButtons() {
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            val isLandscape = (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)

            val rootView = requireView()

            val previewContainer = rootView.findViewById<View>(R.id.preview_container)
            val bottomContainer = rootView.findViewById<View>(R.id.bottom_container)

            val previewButton = previewContainer.findViewById<Button>(R.id.button)
            ViewUtils.setVisible(previewButton, false)

            val bottomButton = bottomContainer.findViewById<Button>(R.id.button)
            ViewUtils.setVisible(bottomButton, false)

            var acceptButton = previewButton
            if (!(isLandscape && FeatureFlags.isLargeLayout() && canFitButtonBesidePhoto())) {
                acceptButton = bottomButton
            }

            ViewUtils.setVisible(acceptButton, true)

            // Clicks are ignored until photo data exists.
            acceptButton.setOnClickListener {
                if (photoData != null) {
                    onForwardPressed()
                }
            }

            val landscapeInfo = checkNotNull(photoData.landscapeInfo)
            val defaultView = landscapeInfo.manifest.defaultView
            if (photoData.isNewLandscape() && defaultView.wantSky) {
                acceptButton.text = Strings.translate("Next")
                menuRes = R.menu.sky_eraser_forward
                return
            }

            acceptButton.text = Strings.doneText()
            menuRes = R.menu.sky_eraser_accept
        }
    }

    /**
     * Commits pending changes, marks the crop as accepted so that onPhotoLoaded completes, then
     * closes with false.
     */
    private fun acceptCrop() {
        cropController?.applyCrop()
        if (isLandscapeUpdated()) {
            onCommitChanges()
        }
        cropAccepted = true
        close(false)
    }

    /**
     * Commits pending changes, then navigates to the action for the current mode; crop mode
     * applies the crop before navigating, and preview mode does nothing more.
     */
    private fun activateMode() {
        if (isLandscapeUpdated()) {
            onCommitChanges()
        }

        when (mode) {
            Mode.MODE_HORIZON_LEVEL -> navigator.navigate(SkyAction.HORIZON_LEVEL)
            Mode.MODE_CROP -> {
                cropController?.applyCrop()
                navigator.navigate(SkyAction.CROP)
            }

            Mode.MODE_BLUR -> navigator.navigate(SkyAction.OUTLINE)
            else -> {}
        }
    }

    fun setPreviewBitmap(bitmap: Bitmap?) {
        previewBitmap = bitmap
    }

    /**
     * Runs as previewView's previewChanged callback and is skipped before previewView has a width.
     * By default the GL view fills the fragment view. When the photo, mapped to view coordinates,
     * is narrower than previewView, the GL view takes the photo's size and is centred
     * horizontally: in a 1000 px view, a 600x800 rect gives a 600x800 GL view with translationX
     * 200.
     */
    private fun updatePreviewLayout() {
        val previewView = previewView
        if (previewView.width == 0) return

        val bitmap = previewView.photo ?: return
        val bitmapBounds = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        previewView.photoToView.mapRect(bitmapBounds)

        val layoutParams = glView.layoutParams
        val fragmentView = view ?: return
        val mainContent = fragmentView.findViewById<View>(R.id.main_content)
        (mainContent as ViewGroup).setBackgroundColor(-16777216)
        layoutParams.height = fragmentView.height
        layoutParams.width = fragmentView.width

        glView.translationY = 0f
        glView.translationX = 0f

        val edgeParams = previewView.layoutParams

        // The GL view takes previewView's side margins so that both line up.
        if (edgeParams is ViewGroup.MarginLayoutParams && layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.leftMargin = edgeParams.leftMargin
            layoutParams.rightMargin = edgeParams.rightMargin
        }
        if (bitmapBounds.width() < previewView.width) {
            layoutParams.height = bitmapBounds.height().toInt()
            layoutParams.width = bitmapBounds.width().toInt()

            glView.translationX = (previewView.width - bitmapBounds.width().toInt()) / 2.0f
            glView.translationY = 0f
        }

        glView.layoutParams = layoutParams

        // In horizon mode the landscape horizon, guide position and thumb limit all follow the new
        // layout.
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            updateSkyHorizon()
            updateBottomLayout()
            updateHorizonThreshold()
        }
    }

    /**
     * The commit flag decides whether saveHorizonLevel applies the manifest; the landscape and
     * guide position are updated on every move.
     */
    override fun onHorizonLevelChanged(level: Float, commit: Boolean) {
        saveHorizonLevel(commit)
        updateSkyHorizon()
        updateBottomLayout()
    }

    /**
     * A null bitmap keeps the current preview. The first call completes bitmapLoadTask. In horizon
     * mode the manifest level, in full photo pixels, is divided by the photo scale, so 1200 at
     * scale 2 gives 600. An unset level starts at mid-photo, is marked changed and triggers
     * automatic detection. The splash hides here only if the landscape is already ready; otherwise
     * onGlPreloadFinished or loadHorizonLevel hides it.
     */
    fun onPreviewReady(bitmap: Bitmap?) {
        SkyLog.info(logTag, "onPreviewReady")

        // Captured before previewBitmap is overwritten; an old bitmap is dropped only when a
        // different, non-null one replaces it.
        val previousBitmap = if (bitmap != null && this.previewBitmap != null && previewBitmap != bitmap) this.previewBitmap else null

        ViewUtils.doOnLayout(this.previewView) {
            if (activity != null) {
                this.setupHorizonButtons()
            }
        }

        previewView.previewChanged = { this.updatePreviewLayout() }

        if (bitmap != null) {
            this.previewBitmap = bitmap
            previewView.setPhoto(bitmap)
        }

        this.previewBitmap?.let {
            scrollStep = it.width / 24.0f
        }

        val loadTask = this.bitmapLoadTask
        if (loadTask != null && !loadTask.isFinished) {
            loadTask.done()
        }

        // Recycled only after previewView holds the new bitmap.
        previousBitmap?.recycle()

        if (mode == Mode.MODE_HORIZON_LEVEL) {
            previewView.horizonLevelListener = this
            val currentPhotoData = photoData
            val defaultView = landscapeInfo.manifest.defaultView
            val horizonLevelSet = defaultView.isHorizonLevelSet
            var horizonLevel = defaultView.horizonLevel.toFloat() / currentPhotoData.scale
            if (!horizonLevelSet) {
                val previewHeight = checkNotNull(currentPhotoData.photo).height
                horizonLevel = (previewHeight / 2).toFloat()
                previewView.horizonLevelChanged = true
            }
            previewView.horizonLevel = horizonLevel

            if (!horizonLevelSet) {
                horizonLoadPending = true
                loadHorizonLevel()
            }

            if (landscapeReady) {
                hideProgress()
                hideSplash()
            }
        }
    }

    /**
     * Builds the landscape, then hides the progress on the main thread in preview and crop modes,
     * or in other modes once a preview exists and no horizon detection is pending. Outside crop
     * mode, a missing preview exits the navigator instead of showing an empty screen, unless the
     * fragment is detached.
     */
    internal fun onGlPreloadFinished() {
        SkyLog.info(logTag, "glOnPreloadFinish")
        setupLandscape()
        if (mode == Mode.MODE_PREVIEW || mode == Mode.MODE_CROP || previewBitmap != null && !horizonLoadPending) {
            AppHolder.get().thread.post {
                hideProgress()
                if (previewBitmap == null && mode != Mode.MODE_CROP) {
                    if (isDetached) {
                        return@post
                    }
                    navigator.exit()
                    return@post
                }
                this.hideSplash()
            }
        }
    }

    /**
     * The splash overlay runs only while the splash is still visible, so repeated calls after it
     * is hidden do nothing.
     */
    private fun hideSplash() {
        if (!ViewUtils.isVisible(splashView)) return
        SplashOverlay(splashView).start()
    }

    /**
     * Builds the GL view and the root task group with its two manual tasks. In preview mode a
     * bitmap already given through setPreviewBitmap is shown at once. Preview and blur modes add
     * time-scrolling gestures and drop the card's bottom margin.
     */
    private fun initViews(view: View) {
        stageLoaded = false
        this.splashView = view.findViewById(R.id.splash)
        SkyLog.info(logTag, "init: mode=$mode")
        val context = context
        val applicationContext = context?.applicationContext
        val root = TaskBase()
        glView = GlLandscapeView(applicationContext)
        glView.onSurfaceCreated.add(surfaceCreatedListener)

        val mainContent = view.findViewById<View>(R.id.main_content)
        val contentLayout = mainContent as ViewGroup
        // In crop mode the content has 5 mm margins on three sides, and the bottom leaves room for
        // the button plus two base margins.
        if (mode == Mode.MODE_CROP) {
            val marginInPixels = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_MM,
                5f,
                view.context.resources.displayMetrics
            ).toInt()

            val glViewParams = contentLayout.layoutParams as FrameLayout.LayoutParams

            val margin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
            val buttonsSpace = resources.getDimensionPixelSize(R.dimen.blue_button_heght)

            glViewParams.leftMargin = marginInPixels
            glViewParams.rightMargin = marginInPixels
            glViewParams.topMargin = marginInPixels
            glViewParams.bottomMargin = buttonsSpace + margin * 2

            contentLayout.layoutParams = glViewParams
        }
        contentLayout.addView(glView)

        // The surface task finishes only when setupMomentModel calls done, so the root group
        // cannot finish before the moment model exists.
        val surfaceTask = ManualTask()
        root.add(surfaceTask)
        this.surfaceTask = surfaceTask

        container = view.findViewById(R.id.container)

        this.previewView = view.findViewById<View>(R.id.preview_view) as PreviewPhotoView

        if (Build.VERSION.SDK_INT >= 29) {
            container?.setOnApplyWindowInsetsListener { _, windowInsets ->
                previewView.insets = InsetsUtils.getInsets(windowInsets)
                InsetsUtils.forward(windowInsets)
            }
        }

        val bitmapLoadTask = ManualTask()
        this.bitmapLoadTask = bitmapLoadTask
        bitmapLoadTask.name = "bitmapLoadTask"
        root.add(bitmapLoadTask)
        // This task is manual, so starting it does not finish it; onPreviewReady calls done.
        bitmapLoadTask.start()

        if (this.mode == Mode.MODE_PREVIEW) {
            previewBitmap?.let {
                this.onPreviewReady(it)
            }
        }

        if (this.mode == Mode.MODE_PREVIEW || this.mode == Mode.MODE_BLUR) {
            gestureDetector = GestureDetector(applicationContext, gestureListener)
            container?.setOnTouchListener(touchListener)

            val frame = view.findViewById<View>(R.id.card_view) as ViewGroup
            val params = frame.layoutParams

            if (params is ViewGroup.MarginLayoutParams) {
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0)
                frame.layoutParams = params
            }
        }

        // The finish callback is set before start so that no completion is missed.
        this.loadTasks = root.apply {
            onFinishCallback = taskFinishListener
            start()
        }

        setupHorizonButtons()
    }

    /**
     * Only photos taller than wide can have the button beside them. The photo is scaled to the
     * content height: in a 1000x600 section, a 600x800 photo takes 600 / 800 * 600 = 450 px,
     * leaving 550 px that must hold the button plus two margins. measure(0, 0) measures with no
     * constraints, giving the button's natural width.
     */
    private fun canFitButtonBesidePhoto(): Boolean {
        val photo = this.previewView.photo ?: return false
        if (photo.height <= photo.width) return false
        val view = this.view ?: return false
        val contentSection = view.findViewById<View>(R.id.content_section) ?: return false
        val button = contentSection.findViewById<View>(R.id.button) ?: return false
        button.measure(0, 0)
        val buttonWidth = button.measuredWidth

        val margins = resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2
        // width of the photo when scaled to the height of the content section
        val photoWidth = (contentSection.height.toFloat() / photo.height * photo.width).toInt()

        return contentSection.width - photoWidth >= buttonWidth + margins
    }

    /**
     * Host bounds follow the stage size and are skipped while the stage width is still 0; this
     * runs from setupLandscape and on every renderer resize.
     */
    private fun updateHostBounds() {
        val stage = glView.renderer.getStage()
        if (stage.getWidth() != 0f) {
            this.landscapeHost.setBounds(
                0.0f, 0.0f, stage.getWidth().toFloat(), stage.getHeight().toFloat()
            )
        }
    }

    /**
     * Subtracts the GL view's vertical translation to get the horizon in GL coordinates. Negative
     * results, such as the -1 from other modes, are skipped. The manifest is changed on the host's
     * thread, posting there when called from another thread.
     */
    private fun updateHorizonLevel() {
        val horizonLevel = this.getHorizonLevel() - glView.translationY.toInt()
        if (horizonLevel < 0) return
        val landscape: Landscape = this.landscapeHost.landscape
        val isCurrentThread = this.landscapeHost.threadController.isCurrentThread()
        if (!isCurrentThread) {
            this.landscapeHost.threadController.post {
                applyHorizonLevel(
                    landscape,
                    horizonLevel
                )
            }
        } else {
            this.applyHorizonLevel(landscape, horizonLevel)
        }
    }

    /**
     * Only one detection may run at a time. When the task finishes, the manifest's level is
     * converted to preview pixels and pushed to the thumb and landscape. The progress and splash
     * are hidden here when the landscape is ready; otherwise the cleared pending flag lets
     * onGlPreloadFinished hide them.
     */
    private fun loadHorizonLevel() {
        SkyLog.debug(logTag, "loadHorizonLevel:")
        check(horizonLoadTask == null)
        showProgress()
        val sessionPhotoData = checkNotNull(viewModel.photoData)

        val task = HorizonLevelTask(sessionPhotoData)
        task.onFinishSignal.addOnce {
            SkyLog.debug(logTag, "onHorizonLevelLoaded:")
            this.horizonLoadTask = null
            val defaultView: LandscapeViewManifest = landscapeInfo.manifest.defaultView
            val horizonLevel = defaultView.horizonLevel.toFloat() / photoData.scale
            previewView.horizonLevel = horizonLevel
            updateSkyHorizon()
            horizonLoadPending = false
            if (landscapeReady) {
                hideProgress()
                hideSplash()
            }
        }
        this.horizonLoadTask = task
        task.start()
    }

    /**
     * In horizon mode the moment is set to today's local start of day plus the sunrise time. The
     * surface task is completed on the main thread after the preload task joins the root group.
     */
    internal fun setupMomentModel() {
        val model = MomentModel(location, "Preview moment model")
        momentModel = model
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            val riseTime = model.day.sunRiseSetTime.getRiseTime()
            val localTime = TimeUtils.startOfDay(TimeUtils.localNow(momentModel.moment.timeZone)) + riseTime
            momentModel.moment.setLocalTime(localTime)
            momentModel.moment.apply()
        }
        // The UI atlas is made and loaded on the GL view's thread, where its stage and textures
        // live; the task that runs it finishes here, in the root group.
        val preloadTask = BuilderTask(glView.renderer.getThreadController()) { GlEngine.getInstance().getAssets().createLoadTask() }
        loadTasks?.add(preloadTask)
        AppHolder.get().thread.post {
            surfaceTask?.done()
        }
    }

    /**
     * Before the stage is loaded only a log line is written; setupLandscape applies the level
     * itself once the host exists.
     */
    internal fun updateSkyHorizon() {
        if (stageLoaded) {
            this.updateHorizonLevel()
        } else {
            SkyLog.info(logTag, "updateSkyHorizon: stage NOT loaded yet")
        }
    }

    /**
     * The host is added to the GL stage and sized, and the resize listener is attached.
     * stageLoaded is set before the first horizon update, and landscapeReady is set last, after
     * the host is fully set up.
     */
    private fun setupLandscape() {
        val stage = checkNotNull(glView.renderer.getStage())
        val renderer = glView.renderer
        val moment = momentModel
        val soundManager = SoundManager(this.requireContext(), "sound")
        landscapeContext = LandscapeContextImpl(renderer, moment, soundManager)
        landscapeHost = LandscapeHost(this.landscapeContext)
        Logger.log("PreviewFragment, landscapeHost=$landscapeHost")

        stage.addChild(this.landscapeHost)
        updateHostBounds()
        renderer.onResize.addLambda(resizeListener)
        stageLoaded = true

        if (mode == Mode.MODE_PREVIEW) {
            showSwipeHint()
        }

        updateHorizonLevel()
        landscapeReady = true
    }

    private fun showSwipeHint() {
        AppHolder.get().thread.post {
            showHint(getGuideSection(), Strings.translate("Swipe the screen to see weather changes over time"))
        }
    }

    /**
     * Click handler for the crop button; nothing happens until photo data exists.
     */
    private fun onNextClick(button: View) {
        if (photoData != null) {
            this.onForwardPressed()
        }
    }

    /**
     * Does nothing without photo data. Crop mode accepts. A new landscape that wants sky moves to
     * the next step; any other landscape accepts and closes.
     */
    private fun onForwardPressed() {
        val currentPhotoData = this.photoData ?: return
        if (mode == Mode.MODE_CROP) {
            acceptCrop()
            return
        }

        val landscapeInfo = checkNotNull(currentPhotoData.landscapeInfo)

        val defaultView = landscapeInfo.manifest.defaultView
        if (currentPhotoData.isNewLandscape() && defaultView.wantSky) {
            this.activateMode()
        } else {
            acceptCrop()
        }
    }

    /**
     * Horizon and blur modes use guide_section, while preview and crop modes use
     * preview_guide_section; the !! throws if the layout lacks it.
     */
    private fun getGuideSection(): ViewGroup {
        val view = requireView()
        val container: ViewGroup = when (mode) {
            Mode.MODE_HORIZON_LEVEL -> view.findViewById<ViewGroup>(R.id.guide_section)!!

            Mode.MODE_PREVIEW -> view.findViewById<ViewGroup>(R.id.preview_guide_section)!!

            Mode.MODE_CROP -> view.findViewById<ViewGroup>(R.id.preview_guide_section)!!

            else -> view.findViewById<ViewGroup>(R.id.guide_section)!!
        }
        return container
    }

    /**
     * Converts the thumb level back to photo pixels, so 600 at scale 2 stores 1200. Debug builds
     * check that the copy prints the same as the original. The manifest is always replaced, but
     * apply runs only on commit.
     */
    private fun saveHorizonLevel(commit: Boolean) {
        if (this.photoData == null) return
        val currentPhotoData = this.photoData
        val manifest = landscapeInfo.manifest
        val clone = manifest.copy()
        if (BuildFlags.isDebug) {
            val left: String = landscapeInfo.manifest.toString()
            val right: String = clone.toString()
            check(left == right) { "manifests mismatch" }
        }

        val defaultView = clone.defaultView
        defaultView.horizonLevel = (previewView.horizonLevel * currentPhotoData.scale).toInt()

        val landscapeInfo = this.landscapeInfo
        landscapeInfo.manifest = clone
        if (commit) {
            landscapeInfo.apply()
        }
    }

    /**
     * The thumb may not go above the photo's top plus one margin: a top of 40 and a margin of 16
     * give 56.
     */
    private fun updateHorizonThreshold() {
        val margin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        val photoViewRect = previewView.photoRect
        val threshold = photoViewRect.top.toInt() + margin
        previewView.setMaxHorizonThreshold(threshold)
    }

    /**
     * The guide section sits one margin above the bottom container, or above the content section's
     * bottom when the bottom button is hidden. If the thumb's lower edge reaches the guide, the
     * guide moves above the thumb: a thumb at 500 of size 40, a margin of 16 and a guide height of
     * 100 give 500 - 20 - 16 - 100 = 364.
     */
    private fun updateBottomLayout() {
        val rootView = requireView()
        val bottomContainer = rootView.findViewById<View>(R.id.bottom_container) ?: return
        bottomContainer.getLocationInWindow(locationInWindow)
        val acceptButton = bottomContainer.findViewById<View>(R.id.button)
        val guideSection = getGuideSection()
        guideSection.measure(0, 0)

        val guideHeight = getGuideSection().measuredHeight
        val margin = resources.getDimensionPixelSize(R.dimen.base_content_margin)

        getGuideSection().translationY =
            (bottomContainer.top.toFloat() - margin.toFloat()) - guideHeight.toFloat()
        if (!ViewUtils.isVisible(acceptButton)) {
            val contentSection = rootView.findViewById<View>(R.id.content_section)
            getGuideSection().translationY =
                (contentSection.height.toFloat() - margin.toFloat()) - guideHeight.toFloat()
        }

        val thumbVerticalPosition = previewView.thumbVerticalPosition

        if (thumbVerticalPosition + previewView.thumbSize / 2 >= getGuideSection().translationY) {
            getGuideSection().translationY = (((previewView.thumbVerticalPosition) - previewView.thumbSize / 2)) - margin - guideHeight
        }
    }

    /**
     * Surface events after the view is destroyed are ignored; otherwise a new Location is created
     * and SelectLocationAction runs on the main thread.
     */
    private val surfaceCreatedListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            SkyLog.info(logTag, "onEvent: onSurfaceCreated")
            if (viewDestroyed) return
            location = Location(getLocationManager(), "skyEraserPreview")
            AppHolder.get().thread.post(SelectLocationAction(this@SkyEraserPreviewFragment)::invoke)
        }
    }

    private fun getLocationManager(): LocationManager {
        return AppContext.getInstance().getModel().locationManager
    }

    /**
     * Held in a field so that onDestroyView can remove the same instance it added.
     */
    private val resizeListener: (Any?) -> Unit = { updateHostBounds() }

    /**
     * When the root task group finishes, RefreshAction is posted to the GL thread unless the view
     * is already gone.
     */
    private val taskFinishListener = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (viewDestroyed) return
            glView.renderer.getThreadController().post(RefreshAction(this@SkyEraserPreviewFragment)::invoke)
        }
    }

    /**
     * Without a gesture detector the touch is not consumed.
     */
    private val touchListener = View.OnTouchListener { _: View, motionEvent: MotionEvent ->
        gestureDetector?.onTouchEvent(motionEvent) ?: false
    }

    private val gestureListener: GestureDetector.OnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event keeps the container receiving the rest of the gesture.
        override fun onDown(motionEvent: MotionEvent): Boolean {
            return true
        }

        // Scrolling is ignored until the landscape is ready. f1 is the horizontal scroll distance,
        // so dragging right moves time forward by f1 / scrollStep hours, wrapped to [0, 24): at 30
        // px per hour, offset 1 and f1 = -90 give 4; offset 1 and f1 = 60 give -1, which the
        // second line turns into 23. ApplyColorFilterAction then runs on the host's thread.
        override fun onScroll(motionEvent: MotionEvent?, motionEvent2: MotionEvent, f1: Float, f2: Float): Boolean {
            if (!landscapeReady) return true
            hideHint()
            scrollOffset = (scrollOffset + -f1 / scrollStep) % 24.0f
            scrollOffset = (scrollOffset + 24.0f) % 24.0f
            landscapeHost.threadController.post(ApplyColorFilterAction(this@SkyEraserPreviewFragment)::invoke)
            return true
        }
    }

    companion object
}
