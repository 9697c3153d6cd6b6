/*
 * Places and scales the land picture inside the landscape view and keeps two transforms, each a
 * scale plus a pan: a computed default transform and a user transform. On layout, doLayout picks
 * portrait or landscape from the view size, computes the default transform from the manifest's
 * pivot and undisclosed size, and prefers a stored or user transform when there is one. It then
 * writes scale and position to the land display object and sizes the sky. Pan, zoom and
 * applyTransform edit the user transform, which is copied from the default on first use, run it
 * through clampTransform and then move the display object. startAnimation moves from the active
 * transform to a target on each ticker tick, and pan, zoom, detach or an orientation change first
 * jumps to the target; setTilt derives parallaxOffset, which reflectParallaxRecursive passes down
 * the part tree.
 */
package yo.lib.mp.gl.landscape.core

import core.Clock
import app.bridge.ErrorReporter
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MutablePoint
import projection.Projector
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.landscape.LandscapeViewInfo
import math.IntMath
import display.DisplayState
import landlayer.LandscapeLayer
import skylayer.SkyLayer
import app.precip.PrecipBox
import app.weather.landscape.WeatherStage
import interpolation.Interpolator
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Landscape view: lays out the land display, computes and animates its transform.
 */

open class LandscapeView(landscape: Landscape, info: LandscapeViewInfo = checkNotNull(landscape.getLandscapeInfo()).defaultView) : LandscapePart(landscape, null) {
    /**
     * Written by computeTransform into this one instance for the current orientation. doLayout
     * sets it to null when the orientation changes, and it is created again on the next
     * computeTransform. getUserTransform copies it, so it must exist before any pan, zoom or
     * applyTransform.
     */
    var defaultTransform: LandscapeTransform? = null
    /**
     * When non-null it takes precedence over defaultTransform in activeTransform and in doLayout.
     * It is created by copying defaultTransform on first edit, or from the transform stored in the
     * landscape info for the orientation.
     */
    private var userTransform: LandscapeTransform? = null
    /**
     * Returned as vectorScale and multiplies manifest units into land pixels. For example, a
     * manifest width of 1200 gives landWidth 1600. setFitLandWidthFactor changes it without a
     * relayout.
     */
    private var vectorScaleFactor = 1.3333334f
    /**
     * Dispatched with null by notifyTransformChanged, which only applyPan and zoomAt call.
     */
    var changeEvent: Signal<Any?> = Signal()
    val events = LandscapeEvents()
    var viewDepth = 0
    val displayState = DisplayState()
    lateinit var projector: Projector
    /**
     * Dispatched after parallax has been reflected
     */
    var reflectEvent: Signal<Any?> = Signal()

    /**
     * When true, layout and every transform update also size the sky through updateObroRio. When
     * false in context mode 4, computeTransform covers the stage instead of fitting the manifest.
     */
    private var isAutoScale = true
    /**
     * Landscape background.
     */
    var skyLayer: SkyLayer = SkyLayer()

    /**
     * Landscape image.
     */
    val landscapeDisplay: LandLandscape = LandLandscape()

    /**
     * Land size in pixels, set in doInit as the manifest size times vectorScale. A value of -1
     * means there is no land, and layout then skips the land transform.
     */
    var landWidth = -1
    var landHeight = -1

    /** The land's right edge, where things moving right leave the screen. */
    val rightEdge: Float
        get() = landWidth.toFloat()
    /**
     * Stays null until the first setTilt, and getPanOffset returns a zero offset while it is null.
     */
    var parallaxOffset: MutablePoint? = null
        private set

    /**
     * Margin in manifest units that the land may shift under parallax. With parallax on, it
     * narrows the pan range and raises the scale so that the shifted land still covers the view.
     */
    val vectorOffset = MutablePoint(40f, 10f)
    private val tiltVector = MutablePoint(0f, 0f)
    /**
     * Horizontal pan as a share of the pan range: 0 maps to +limit, 1 to -limit and 0.5 to the
     * centre. NaN leaves pan.x alone.
     */
    private var xPanRatio = Float.NaN

    private var zoomFactor = 1f
    private var minDistance = 1f
    private var maxDistance = 500f
    /**
     * getPanOffset returns this one instance each time, so the next call overwrites any value a
     * caller keeps.
     */
    private val panOffset = MutablePoint()

    var isFrozen: Boolean = false
        set(value) {
            if (field == value) return
            field = value
        }

    val viewInfo: LandscapeViewInfo
    private var landscapeLayer: LandscapeLayer? = null
    /**
     * Temporary point shared by horizonGlobalY, computeOcclusion and sampleOcclusion. Any of them
     * overwrites what another left in it.
     */
    protected var scratchPoint = MutablePoint()
    private var hitArea: PolylineHitTester? = null
    private var orientationIndex = 0
    /**
     * Stage y of the horizon line, found by mapping the manifest horizon level times vectorScale
     * through the land container. It returns 1 while the land display is detached or the manifest
     * has no horizon (-1).
     */
    val horizonGlobalY: Float
        get() {
            if (!landscapeDisplay.isAttached) {
                return 1f
            }
            val horizonLevel = viewInfo.manifest.horizonLevel
            if (horizonLevel == -1) {
                return 1f
            }
            val point = scratchPoint
            point.x = 0f
            point.y = (horizonLevel * vectorScale).toInt().toFloat()
            return landscapeDisplay.container.localToGlobal(point).y
        }
    val hasProjector: Boolean get() = this::projector.isInitialized

    /**
     * startTransform and endTransform are the ends of the current animation. startAnimation copies
     * values into them, and the objects are never replaced.
     */
    private val startTransform = LandscapeTransform()
    private val endTransform = LandscapeTransform()
    private val interpolator = Interpolator()
    private var animationProgress = 0f
    /**
     * Progress added per unit of ticker elapsed time. For example, elapsed 16 at speed 0.001 adds
     * 0.016.
     */
    private var animationSpeed = .001f
    var isPanEnabled = true
    private var isAnimating = false
    /**
     * Added to the ticker by startAnimation and removed by stopAnimation.
     */
    private val animationListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            handleEvent(e)
        }

        fun handleEvent(eventObject: Event?) {
            if (isDisposed) return

            val t = context.renderer.ticker.elapsed
            var progress = animationProgress + t * animationSpeed
            // Past the end the listener is removed, but this frame still runs with progress
            // clamped to 1, so the transform ends exactly on endTransform.
            if (progress > 1f) {
                stopAnimation()
                progress = 1f
            }
            animationProgress = progress
            val interpolation = interpolator.getInterpolation(progress)
            // Writes straight into the user transform and does not clamp the pan on any frame.
            val transform2 = getUserTransform()
            transform2.scale = startTransform.scale + interpolation * (endTransform.scale - startTransform.scale)
            transform2.pan.x = startTransform.pan.x + interpolation * (endTransform.pan.x - startTransform.pan.x)
            transform2.pan.y = startTransform.pan.y + interpolation * (endTransform.pan.y - startTransform.pan.y)
            updateDobTransform()
        }
    }

    /**
     * The constructor's default info is the landscape info's default view, and checkNotNull throws
     * when the landscape has no info.
     */
    init {
        name = "landscapeView"
        viewInfo = info
    }

    /**
     * Limits the pan in place for the given scale: pan.x to plus or minus getPanLimit, and pan.y
     * to a range from min to max. min starts at 0 and comes from yMinPan only for plugin manifests
     * with orientation info. max defaults to landHeight times scale. With parallax on, both bounds
     * grow by the scaled vertical vector offset.
     */
    private fun clampTransform(transform: LandscapeTransform) {
        val scale = transform.scale
        var max = (landHeight * scale)
        val manifest = checkNotNull(viewInfo.landscapeInfo.manifest)
        // Shadows the viewInfo property with the orientation info, which is null when the manifest
        // has none for orientationIndex.
        val viewInfo = manifest.getOrientationInfo(orientationIndex)
        var min = 0f
        val panLimit = getPanLimit(scale)

        if (transform.pan.x < -panLimit) {
            transform.pan.x = -panLimit
        } else if (transform.pan.x > panLimit) {
            transform.pan.x = panLimit
        }
        if (manifest.type == "plugin" && viewInfo != null) {
            if (!java.lang.Float.isNaN(manifest.yMinPan)) {
                min = (manifest.yMinPan * vectorScale * scale)
            }
        }
        if (context.isParallaxEnabled()) {
            min += vectorOffset.y * vectorScale * scale
        }
        // min is applied before max, so if max ends up below min, max wins.
        if (transform.pan.y < min) {
            transform.pan.y = min
        }
        // Clamp vertical pan to the manifest limits when the orientation is known
        if (viewInfo != null) {
            if (!java.lang.Float.isNaN(manifest.yMaxPan)) {
                max = manifest.yMaxPan * vectorScale * scale
            } else if (!manifest.isPanDownAllowed) {
                // Keeps the pivot row from rising above the view bottom. For example, landHeight
                // 900 and pivot.y 600 at vectorScale 1.3333334 give max = (900 - 800) * scale.
                max = (landHeight - viewInfo.pivot.y * vectorScale) * scale
            }
            if (context.isParallaxEnabled()) {
                max += vectorOffset.y * vectorScale * scale
            }
        }
        if (transform.pan.y > max) {
            transform.pan.y = max
        }
    }

    /**
     * Fills the shared defaultTransform for an orientation and returns it, after clamping. It
     * throws while the land size is -1.
     */
    private fun computeTransform(orientationIndex: Int): LandscapeTransform {
        if (landWidth == -1 || landHeight == -1) throw IllegalStateException("landWidth or landHeight is -1")
        if (defaultTransform == null) {
            defaultTransform = LandscapeTransform()
        }
        val transform = checkNotNull(defaultTransform)
        val vectorScale = vectorScale
        val manifest = checkNotNull(viewInfo.landscapeInfo.manifest)
        val orientationInfo = manifest.getOrientationInfo(orientationIndex)
        val stage = checkNotNull(landscape.stage)
        // In mode 4 without auto scale, the land covers the stage: the larger of the width and
        // height ratios is used, with zero pan and no clamping.
        if (context.mode == 4 && !isAutoScale) {
            transform.pan.x = 0f
            transform.pan.y = 0f
            transform.scale = Math.max(stage.getWidth().toFloat() / landWidth, stage.getHeight().toFloat() / landHeight)
            return transform
        }
        // The starting scale fits the land width to the stage width, or, with parallax on, the
        // width left after both vector margins.
        transform.scale = stage.getWidth() / landWidth.toFloat()
        if (context.isParallaxEnabled()) {
            // fill the width without the vector offset margins
            val effectiveWidth = landWidth - vectorOffset.x * vectorScale * 2
            transform.scale = stage.getWidth() / effectiveWidth
        }
        // Only applies when the content loaded without error. The undisclosed area is fitted by
        // taking the smaller of the width fit and the height fit, where the height excludes the
        // bottom inset. The result is then raised to at least the scale at which the land minus
        // both margins fills the view. For example, a width fit of 2 and a height fit of 1.5 give
        // 1.5 before that minimum.
        if (orientationInfo != null && landscape.getContentWatcher().error == null) {
            // fit the undisclosed area into the viewport
            val undiscloses = orientationInfo.undisclosedSize
            val viewportHeight = landscape.getViewHeight() - context.bottomInset()
            transform.scale = landscape.getViewWidth() / (undiscloses.x * vectorScale)
            val heightScale = viewportHeight / (undiscloses.y * vectorScale)
            if (transform.scale > heightScale) {
                // ensure the undisclosed area does not exceed the viewport height
                transform.scale = heightScale
            }
            // do not let the land get narrower than the view
            val minScale = landscape.getViewWidth() / (landWidth - vectorOffset.x * vectorScale * 2)
            if (transform.scale < minScale) {
                transform.scale = minScale
            }
        }
        if (orientationInfo != null) {
            // Centres the pivot horizontally. landWidth / 2 is integer division, and the scaled
            // result is truncated to whole pixels.
            transform.pan.x = ((landWidth / 2 - orientationInfo.pivot.x * vectorScale) * transform.scale).toInt().toFloat()
        }
        if (orientationInfo != null) {
            // Puts the pivot row at the bottom of the view; clampTransform may still move it.
            transform.pan.y = ((landHeight - orientationInfo.pivot.y * vectorScale) * transform.scale).toInt().toFloat()
        }
        clampTransform(transform)
        return transform
    }

    /**
     * Needs a non-NaN ratio and a default transform. It turns the ratio into pan.x at the user
     * scale and keeps pan.y.
     */
    private fun applyXPanRatio() {
        if (xPanRatio.isNaN()) throw IllegalStateException("myXPanRatio is NaN")
        val transform = getUserTransform()
        val panLimit = getPanLimit(transform.scale)
        applyPan((.5f - xPanRatio) * panLimit * 2, transform.pan.y)
    }

    /**
     * Copies defaultTransform into userTransform on first call. It throws if neither exists, so
     * callers must run after a layout that had land.
     */
    private fun getUserTransform(): LandscapeTransform {
        return if (this.userTransform != null) this.userTransform!! else {
            this.userTransform = if (this.defaultTransform != null) LandscapeTransform(this.defaultTransform!!) else
                throw IllegalStateException("defaultTransform is null")
            this.userTransform!!
        }
    }

    /**
     * A running animation is finished first; otherwise its next tick would overwrite the new pan.
     */
    private fun applyPan(offsetX: Float, offsetY: Float) {
        if (isAnimating) {
            applyEndTransform()
        }

        val transform = getUserTransform()
        transform.pan.x = offsetX
        transform.pan.y = offsetY
        clampTransform(transform)
        notifyTransformChanged()
    }

    /**
     * The display object is moved before changeEvent fires, so listeners see the updated position.
     */
    private fun notifyTransformChanged() {
        updateDobTransform()
        changeEvent.dispatch(null)
    }

    /**
     * Jumps the user transform to the animation target and stops the animation. If no animation
     * runs, it only reports a debug error.
     */
    private fun applyEndTransform() {
        if (!isAnimating) {
            ErrorReporter.debug(IllegalStateException("Animation is not in progress"))
            return
        }
        getUserTransform().assign(endTransform)
        stopAnimation()
    }

    /**
     * Half of the amount by which the scaled land is wider than the view, minus the scaled
     * horizontal margin under parallax, and never below 0. For example, without parallax, land
     * 1600 at scale 1 in a view 1000 wide gives 300. Without land it returns the view width.
     */
    private fun getPanLimit(scale: Float): Float {
        val viewWidth = landscape.getViewWidth()
        val width = landWidth
        if (width == -1) return viewWidth.toFloat()
        val imageWidth = width * scale
        var maxOffset = (imageWidth - viewWidth.toFloat()) / 2
        if (context.isParallaxEnabled()) {
            // leave room for the vector offset
            maxOffset -= vectorOffset.x * vectorScale * scale
        }

        return IntMath.max(0f, maxOffset)
    }

    /**
     * Depth first: a part that has a display object and no descendant setting parallax reflects
     * its own parallax. Otherwise only its children are visited.
     */
    private fun reflectParallaxRecursive(part: LandscapePart?) {
        if (part == null) return
        if (!part.isParallaxSetInDescendant() && part.dob != null) {
            part.reflectParallax()
        } else {
            val children = part.children
            for (i in 0 until children.size) {
                reflectParallaxRecursive(children[i])
            }
        }
    }

    /**
     * Leaves the transform where the last tick put it.
     */
    private fun stopAnimation() {
        isAnimating = false
        context.renderer.ticker.tickSignal.remove(animationListener)
    }

    override fun attach() {
        super.attach()
    }

    override fun detach() {
        super.detach()
    }

    /**
     * Reuses customContainer when set; otherwise it creates one and stores it as both created and
     * custom, so a later attach reuses it. The container is inserted at index 0 of the parent
     * container.
     */
    override fun doAttachDob() {
        var viewContainer = customContainer
        if (viewContainer == null) {
            viewContainer = DisplayObjectContainer()
            viewContainer.name = "landscape.view"
            createdDob = viewContainer
            customContainer = viewContainer
        }

        checkNotNull(this.parent?.container).addChildAt(viewContainer, 0)
        dob = viewContainer
    }

    /**
     * Completing a running animation here also removes its ticker listener.
     */
    override fun doDetach() {
        if (isAnimating) {
            applyEndTransform()
        }
    }

    /**
     * The landscape layer is added only once. Orientation is reset to 0, which doLayout never
     * picks, so the next layout rebuilds both transforms.
     */
    override fun doAfterAttach() {
        if (landscapeLayer == null) {
            val landscapeLayer = LandscapeLayer()
            add(landscapeLayer)
            this.landscapeLayer = landscapeLayer
        }
        orientationIndex = 0
        layout()
    }

    /**
     * projector is lateinit, so it is disposed only when it was assigned.
     */
    override fun doDispose() {
        super.doDispose()
        if (hasProjector) {
            projector.dispose()
        }
    }

    override fun doInit() {
        // The size is truncated to whole pixels; children are then added in order: sky, land, then
        // precipitation.
        landWidth = (viewInfo.manifest.width * vectorScale).toInt()
        landHeight = (viewInfo.manifest.height * vectorScale).toInt()
        // A manifest without a land size (the sky's) has no land: the sky fills the view.
        if (landWidth == 0 || landHeight == 0) {
            landWidth = -1
            landHeight = -1
        }
        add(skyLayer)
        add(landscapeDisplay)
        // Rain and snow fall in front of the land once their textures are loaded.
        val textures = WeatherStage.getInstance().textures.also { it.repoTask }
        // Both texture containers are checked once here, at init.
        if (textures.rainTextureTask.container != null && textures.snowTextureTask.container != null) add(PrecipBox(context))
    }

    /**
     * Returns early while the landscape is hidden or the view has no size. Otherwise it scales the
     * sky, handles an orientation change, picks a transform and places the land, then sizes the
     * sky and reflects parallax.
     */
    override fun doLayout() {
        val landscape = landscape
        val width = landscape.getViewWidth()
        val height = landscape.getViewHeight()
        if (!landscape.isVisible || width == -1 || height == -1) {
            return
        }
        val skyRenderer = skyRenderer
        val constantTimeSize = 66.0
        // The sky scale is the smaller of 15% of the short side and 10% of the long side, divided
        // by 66. For example, 1080x1920 gives min(162, 192) / 66, about 2.45.
        skyRenderer.setScale(min(min(width, height).toDouble() * 0.15 / constantTimeSize, max(width, height).toDouble() * 0.1 / constantTimeSize).toFloat())
        val landWidth = landWidth
        val landHeight = landHeight
        val context = context
        // Portrait is 1, and wider or square is 2. A change discards both transforms and, outside
        // mode 4, restores the transform stored for that orientation as the user transform.
        val orientation = if (width < height) 1 else 2
        val landscapeInfo = viewInfo.landscapeInfo
        if (orientationIndex != orientation) {
            if (isAnimating) {
                applyEndTransform()
            }
            defaultTransform = null
            userTransform = null
            if (context.mode != 4) {
                val transform = landscapeInfo.getOrientationInfo(orientation).transform
                if (transform != null) {
                    // use the transform stored in the landscape info
                    userTransform = LandscapeTransform(transform)
                }
            }
            orientationIndex = orientation
        }
        // Without land, only the sky is sized and parallax is reflected.
        if (landWidth == -1 || landHeight == -1) {
            if (isAutoScale) {
                updateObroRio()
            }
            reflectParallaxRecursive(this)
            return
        }
        var transform = computeTransform(orientation)
        if (userTransform != null) {
            val userTransform = userTransform!!
            // A user transform that leaves the land narrower than the view, with one pixel of
            // tolerance, is dropped. For example, land 1600 at scale 0.6 is 960 wide, below 1080.
            // It is also erased from the landscape info, and a reset for that orientation is
            // posted to the clock executor.
            if (userTransform.scale * landWidth + 1 < width) {
                ErrorReporter.debug(RuntimeException("userTransform.scale is less than screen width. Transform discarded. Probably due to the error in 2.29.26"))
                this.userTransform = null
                landscapeInfo.getOrientationInfo(orientation).transform = null
                landscapeInfo.invalidateAll()
                val mainInfo = landscapeInfo.mainInfo
                Clock.getExecutor().post(OrientationTransformReset(mainInfo, orientation)::invoke)
            } else {
                transform = userTransform
            }
        }
        val scale = transform.scale
        // A set ratio overrides pan.x on the user transform, while scale keeps the value read from
        // the transform chosen above.
        if (!xPanRatio.isNaN()) {
            transform = getUserTransform()
            val panLimit = getPanLimit(scale)
            transform.pan.x = (.5f - xPanRatio) * panLimit * 2
            clampTransform(transform)
        }
        val landDob = checkNotNull(landscapeDisplay.dob)
        landDob.setScale(scale)
        // The land is centred horizontally and bottom-aligned, then shifted by the pan, and y is
        // rounded up. For example, view 1080 and land 1600 at scale 0.75 give x = 540 - 600 +
        // pan.x.
        landDob.setX(width / 2f - landWidth * scale / 2f + transform.pan.x)
        landDob.setY(ceil((height - landHeight * scale + transform.pan.y).toDouble()).toFloat())
        if (isAutoScale) {
            updateObroRio()
        }
        reflectParallaxRecursive(this)
    }

    /**
     * Moves this view's own container by the pan offset for its parallax distance, multiplied by
     * the land's scale. It does nothing before the land has a display object.
     */
    override fun doReflectParallax() {
        val distance = requestDobParallaxDistance()
        val landDob = landscapeDisplay.dob
        if (landDob == null) return
        val scale = landDob.getScale()
        val point = getPanOffset(distance)
        point.x *= scale
        val x1 = point.x
        point.y *= scale
        val dob = checkNotNull(this.dob)
        dob.setX(x1)
        dob.setY(point.y)
    }

    override val vectorScale: Float
        get() = vectorScaleFactor
    override val viewOrNull: LandscapeView?
        get() {
            return this
        }
    val landscapeInfo: LandscapeViewInfo
        get() {
            return viewInfo
        }
    var isFitToWidth: Boolean
        get() {
            return isAutoScale
        }
        set(value) {
            // Only a real change triggers a full relayout.
            if (isAutoScale == value) {
                return
            }
            isAutoScale = value
            landscape.relayout()
        }

    /**
     * The user transform when present, else the default; null before the first layout that had
     * land.
     */
    val activeTransform get() = userTransform ?: defaultTransform
    val activeScale: Float
        get() = checkNotNull(activeTransform).scale
    val skyRenderer get() = skyLayer.getSky().getRenderer()
    /**
     * Always stored, but applied at once only when a default transform exists; doLayout applies it
     * otherwise.
     */
    fun setXPanRatio(value: Float) {
        xPanRatio = value
        if (!value.isNaN() && defaultTransform != null) {
            applyXPanRatio()
        }
    }

    open fun setFitLandWidthFactor(value: Float) {
        vectorScaleFactor = value
    }

    fun setHitArea(value: PolylineHitTester?) {
        hitArea = value
    }

    fun setMinDistance(value: Float) {
        if (minDistance == value) return
        minDistance = value
    }

    fun setMaxDistance(value: Float) {
        if (maxDistance == value) return
        maxDistance = value
    }

    /**
     * Only a change triggers a relayout, which recomputes scale and pan limits that depend on the
     * margins.
     */
    fun setVectorOffset(x: Float, y: Float) {
        if (vectorOffset.x == x && vectorOffset.y == y) {
            return
        }
        vectorOffset.x = x
        vectorOffset.y = y
        landscape.relayout()
    }

    /**
     * Updates the tilt and derives the parallax offset from it
     */
    fun setTilt(x: Float, y: Float) {
        if (tiltVector.x == x && tiltVector.y == y) {
            return
        }
        tiltVector.x = x
        tiltVector.y = y
        // Each axis follows the sine of its tilt angle times the vector offset. For example, tilt
        // x of π/6 with vectorOffset.x 40 gives 20.
        val offsetX = (sin(x.toDouble()) * vectorOffset.x).toFloat()
        val offsetY = (sin(y.toDouble()) * vectorOffset.y).toFloat()
        var offset = parallaxOffset
        if (offset == null) {
            offset = MutablePoint(0f, 0f)
            parallaxOffset = offset
        } else if (offset.x == offsetX && offset.y == offsetY) {
            return
        }
        offset.x = offsetX
        offset.y = offsetY
        reflectParallaxRecursive(this)
    }

    /**
     * Updates actual user transform to provided value
     */
    fun applyTransform(newTransform: LandscapeTransform) {
        // Unlike applyPan, it neither finishes a running animation nor dispatches changeEvent.
        val transform = getUserTransform()
        transform.pan.copyFrom(newTransform.pan)
        transform.scale = newTransform.scale
        clampTransform(transform)
        updateDobTransform()
    }

    override fun reflectParallax() {
        // reflectEvent fires after the base reflection.
        super.reflectParallax()
        reflectEvent.dispatch(null)
    }

    /**
     * Zoom factor for the given parallax distance, 1 when the distance is NaN.
     */
    fun getZoomFactor(distance: Float): Float {
        if (distance.isNaN()) return 1f
        // Equals 1 at maxDistance and grows as the distance shrinks. With the defaults 1 and 500,
        // distance 0 gives 501.
        return (maxDistance + minDistance) / (distance + minDistance)
    }

    /**
     * Returns the shared panOffset, set to minus the parallax offset times vectorScale and the
     * zoom factor. It is zero when parallax is off, the distance is NaN or no tilt was set.
     */
    fun getPanOffset(distance: Float): MutablePoint {
        val pan = panOffset
        pan.x = 0f
        pan.y = 0f
        val zoomFactor = getZoomFactor(distance)
        if (!context.isParallaxEnabled() || distance.isNaN()) {
            return pan
        }
        val co = parallaxOffset ?: return pan
        pan.x -= co.x * vectorScale * zoomFactor
        pan.y -= co.y * vectorScale * zoomFactor
        return pan
    }

    fun computeOcclusionFactor(x: Float, y: Float, radius: Float): Float {
        return computeOcclusion(x, y, radius)
    }

    /**
     * Samples 8 points on a circle around (x, y); returns the visible share, 1 means fully visible
     */
    protected open fun computeOcclusion(x: Float, y: Float, radius: Float): Float {
        // Points below the horizon count as occluded without a hit test. The 8 points are 45
        // degrees apart, starting straight below the centre. The result is 1 minus the occluded
        // share, so 3 of 8 occluded gives 0.625.
        val horizonLimit = horizonGlobalY
        var freeness = 0f

        val shape = 8
        val angle = Math.PI.toFloat() * 2 * 1 / shape
        for (i in 0 until shape) {
            var py: Float
            var px: Float
            px = x + sin((i * angle).toDouble()).toFloat() * radius
            py = y + cos((i * angle).toDouble()).toFloat() * radius
            scratchPoint.x = px
            scratchPoint.y = py
            py = scratchPoint.y
            px = scratchPoint.x
            freeness += if (py > horizonLimit) 1f else sampleOcclusion(px, py)
        }
        return 1 - freeness / shape
    }

    /**
     * Uses scratchPoint. Returns 1 if the global point hits the land area, 0 otherwise
     */
    protected open fun sampleOcclusion(x: Float, y: Float): Float {
        // Overwrites scratchPoint. It maps the point into land coordinates, scales by 0.75 and
        // tests it against the hit curve; without a hit area it returns 0.
        val point = scratchPoint
        point.x = x
        point.y = y
        val landDob = checkNotNull(landscapeDisplay.dob)
        val localPoint = landDob.globalToLocal(point, point)
        val panOffset = getPanOffset(Float.NaN)
        val px = localPoint.x - panOffset.x
        val py = localPoint.y - panOffset.y
        val zoomFactor = .75f
        localPoint.x = px * zoomFactor
        localPoint.y = py * zoomFactor
        val hitArea = hitArea
        return if (hitArea != null && hitArea.isAboveCurve(localPoint)) 1f else 0f
    }

    /**
     * Sizes the sky. Its width is the view width, and its height is the view height without land,
     * or with land the horizon's y in the view plus the vertical offset under parallax. A height
     * that is not positive stops here. Sizes are divided by the sky renderer's scale, and an
     * auto-masked manifest sets the fixed time from the land height, raised to the sky height when
     * that is larger.
     */
    protected open fun updateObroRio() {
        val stageWidth = landscape.getViewWidth()
        val stageHeight = landscape.getViewHeight()
        val skyRenderer = skyRenderer
        val constantTimeSize = stageWidth.toFloat()
        var constantWidthSize = stageHeight.toFloat()
        if (landWidth != -1 && landHeight != -1) {
            val landDob = checkNotNull(landscapeDisplay.dob)
            val s = landDob.getScale()
            var y = (landDob.getY() + getHorizonLevelPx() * s)
            // correct y by the vertical vector offset
            val vectorOffsetY = vectorOffset.y * vectorScale * s
            if (context.isParallaxEnabled()) {
                y += vectorOffsetY
            }
            constantWidthSize = y
        }
        if (constantWidthSize <= 0) {
            return
        }
        val skyScale = skyRenderer.getScale()
        skyRenderer.setSize(constantTimeSize / skyScale, constantWidthSize / skyScale)
        if (view.viewInfo.manifest.wasSkyAutoMasked) {
            skyRenderer.setFixedTime(landHeight / skyScale)
        }
        if (skyRenderer.getHeight() > skyRenderer.getFixedTime() && view.viewInfo.manifest.wasSkyAutoMasked) {
            skyRenderer.setFixedTime(skyRenderer.getHeight())
        }
        skyRenderer.setFixedWidth(IntMath.extent(stageWidth, stageHeight) / skyScale)
        skyRenderer.setOffset(0f, 0f)
        skyRenderer.requestValidate()
    }

    /**
     * Applies the active transform to landscapeDisplay.
     */
    protected open fun updateDobTransform() {
        // Needs an active transform and does nothing without land. It places the land the same way
        // doLayout does, but from the active transform.
        val transform = checkNotNull(activeTransform)
        val width = landWidth.toFloat()
        val height = landHeight.toFloat()
        if (width == -1f || height == -1f) {
            return
        }
        val landLandscapeDob = checkNotNull(landscapeDisplay.dob)
        landLandscapeDob.setScale(transform.scale)
        landLandscapeDob.x = (landscape.getViewWidth() / 2f - width * transform.scale / 2 + transform.pan.x).toFloat()
        landLandscapeDob.y = ceil(landscape.getViewHeight() - height * transform.scale + transform.pan.y).toFloat()
        if (isAutoScale) {
            updateObroRio()
        }
    }

    /**
     * Initiates animation from "activeTransform" to the passed transform.
     */
    fun startAnimation(t: LandscapeTransform, speed: Float) {
        // Nothing starts without an active transform. A running animation first jumps to its end,
        // so the new one starts from a settled transform.
        val a1 = activeTransform ?: return
        if (isAnimating) applyEndTransform()

        startTransform.assign(a1)
        endTransform.assign(t)
        animationProgress = 0f
        animationSpeed = speed
        isAnimating = true
        context.renderer.ticker.tickSignal.add(animationListener)
    }

    /**
     * Adds the delta to the user pan and clamps it; it does not dispatch changeEvent.
     */
    fun panBy(xPan: Float, yPan: Float) {
        if (isAnimating) {
            applyEndTransform()
        }
        val a1 = getUserTransform()
        a1.pan.x = a1.pan.x + xPan
        a1.pan.y = a1.pan.y + yPan
        clampTransform(a1)
        updateDobTransform()
    }

    /**
     * Zooms to scale s around the stage point (x, y)
     */
    fun zoomAt(s: Float, x: Float, y: Float) {
        if (isAnimating) applyEndTransform()
        val transform = getUserTransform()
        // Scale is kept between the width-fit scale and four times that, where the width-fit scale
        // lets the land minus both margins fill the view. Pan then changes so the point at (x, y)
        // stays put, with x measured from the view centre and y from the view bottom. For example,
        // doubling the scale with pan 0 and x 100 px right of centre moves pan.x by -100.
        val fitWidthScale = landscape.getViewWidth() / (landWidth - vectorOffset.x * vectorScale * 2)
        // limit min scale
        @Suppress("NAME_SHADOWING")
        var s = s
        if (s < fitWidthScale) s = fitWidthScale
        //limit max scale
        if (s > fitWidthScale * 4) s = fitWidthScale * 4
        val oldScale = transform.scale
        transform.scale = s
        val scaleFactor = (s / oldScale)
        transform.pan.x = (transform.pan.x - (x - landscape.getViewWidth() / 2f - transform.pan.x) * (scaleFactor - 1))
        transform.pan.y = (transform.pan.y - (y - landscape.getViewHeight() - transform.pan.y) * (scaleFactor - 1))
        clampTransform(transform)
        notifyTransformChanged()
    }

    /**
     * Horizon row in unscaled land pixels; without a horizon level (-1) it is landHeight, the
     * bottom row.
     */
    fun getHorizonLevelPx(): Int {
        val horizonLevel = viewInfo.manifest.horizonLevel
        if (horizonLevel == -1) {
            return this.landHeight
        }
        val py = horizonLevel * vectorScale
        return py.toInt()
    }


    /**
     * Width of the landscape's view on the screen, in pixels.
     */
    fun getScreenWidth(): Float = landscape.getViewWidth().toFloat()
}
