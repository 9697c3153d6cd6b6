/*
 * Shows a landscape built from a photo, its depth data and optional water. A PhotoLoadTask is
 * started on attach, from the preload task, or when the renderer is created, and its finish
 * callback builds a rotated content container around a PhotoSprite. That container is then hooked
 * into the display together with sky and water reflections. While parallax is active, a ticker
 * listener moves a tilt angle around a circle. Light is a color tint on the content, faded in
 * through a DelayTimer when rendering is not yet allowed. Detach and dispose cancel loads, remove
 * listeners and release textures.
 */
package landscape.photo

import timer.DelayTimer
import settings.AppSettings
import skyview.ClassicSky
import app.bridge.BuildFlags
import core.Clock
import app.bridge.ErrorReporter
import log.Log2
import app.image.PixelBitmap
import app.water.WaterLayer
import app.water.WaterLoadTask
import landscape2.ChangeFlags
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.SkyTintPart
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.ParallaxInfo
import yo.lib.mp.model.options.GeneralOptions
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class PhotoLandscapeView(landscape: Landscape, info: LandscapeViewInfo): LandscapeView(landscape, info) {
	/**
	 * Degrees, reduced by % 360 on each tick, so it stays between -360 and 360.
	 */
	private var parallaxRotationAngle = 0f
	/**
	 * Whole turns per second: each tick adds 360 * seconds * parallaxSpeed degrees to the angle.
	 */
	private var parallaxSpeed = 0f
	private var parallaxAllowed = false
	private lateinit var reflection: LandscapeReflection
	/**
	 * NaN means no override; any other value wins over the manifest speed in updateParallaxState.
	 */
	private var speedOverride = Float.NaN
	private lateinit var landscapeUrl: String
	private var colorTransform: FloatArray = ColorTransform.create()
	/**
	 * Holds the running photo load; detach cancels it and a successful finish clears it.
	 */
	private var photoLoadTask: PhotoLoadTask? = null
	private var photoImage: PixiTexture? = null
	private var depthMap: PixelBitmap? = null
	private var landscapeImage: PixiTexture? = null
	private var photoBackground: PixiTexture? = null
	private var waterImage: PixiTexture? = null
	/**
	 * Non-null only after a successful photo load; updateLight, doReflectParallax and doDispose do
	 * nothing while it is null.
	 */
	private var content: DisplayObjectContainer? = null
	private var parallaxLayer: PhotoSprite? = null
	private var waterLoadTask: WaterLoadTask? = null
	private var waterLayer: WaterLayer? = null
	private var waterReflection: WaterReflection? = null
	private var landscapeStub: SkyTintPart? = null
	/**
	 * Exists only while the light is fading in; fadeListener clears it when the fade completes.
	 */
	private var fadeTimer: DelayTimer? = null
	/**
	 * Tint strength from 0 to 1, passed to ColorTransform.applyTint.
	 */
	private var lightAlpha = 1f
	private var parallaxActive = false
	private var cachedRotation = -1
	/**
	 * NaN means the manifest focus is used.
	 */
	private var focusOverride = Float.NaN
	/**
	 * When set, takes the place of the manifest radiusFactor in computeParallaxOffset.
	 */
	private var parallaxOverride: MutablePoint? = null
	/**
	 * Set when the renderer is created while detached, so that doAttach runs the load instead.
	 */
	private var loadPending = false
	private val contextDeltaListener: EventListener<DeltaEvent> = object: EventListener<DeltaEvent> {
		override fun onEvent(e: DeltaEvent) {
			val changes = (e as DeltaEvent).value as ChangeFlags

			// Only changes flagged as pending recompute the parallax state.
			if (changes.isPending) {
				updateParallaxState()
			}
		}
	}

	private val parallaxRotationListener: EventListener<Event> = object: EventListener<Event> {
		override fun onEvent(e: Event) {
			// Example: with deltaMs 16 and a speed of 0.1, d = 360 * 0.016 * 0.1 = 0.576 degrees
			// for this tick.
			val dt = context.renderer.ticker.deltaMs / 1000f
			var d = 360f * dt * parallaxSpeed
			parallaxRotationAngle = (parallaxRotationAngle + d) % 360
			// d is reused to hold the cosine, so the tilt traces a unit circle; at 90 degrees the
			// tilt is about (0, 1).
			d = cos(parallaxRotationAngle * PI / 180f).toFloat()
			val rotationY = sin(parallaxRotationAngle * PI / 180f).toFloat()
			Log2.log("parallaxRotationAngle=$parallaxRotationAngle, rotationY=$rotationY")

			setTilt(d, rotationY)
		}
	}

	private val rendererListener: EventListener<Any> = object: EventListener<Any> {
		override fun onEvent(e: Any) {
			// When attached, a renderer creation reloads at once, and loadPhoto throws away any
			// content already built.
			if (isAttached) {
				loadPhoto()
				return
			}

			loadPending = true
		}
	}
	private val fadeListener: EventListener<Event> = object: EventListener<Event> {
		override fun onEvent(e: Event) {
			val fadeTimer = fadeTimer ?: throw IllegalStateException("Required value was null.")

			// Each tick adds deltaMs / 600, so a fade starting from 0 reaches full light after
			// about 600 ms.
			lightAlpha += fadeTimer.getDeltaMs() / 600f
			// Once above 1, the value is clamped, the timer is stopped and dropped, and the stub
			// that covered the unlit photo is disposed.
			if (lightAlpha > 1) {
				lightAlpha = 1f
				fadeTimer.stop()
				fadeTimer.onTick.remove2(this)
				this@PhotoLandscapeView.fadeTimer = null
				landscapeStub?.let {
					it.dispose()
					landscapeStub = null
				}
			}

			updateLight()
		}
	}

	private val startListener: EventListener<Event> = TaskEventForwarder(landscape)

	private val waterOptionsListener = EventListener<Any?> { updateWater() }

	private val finishListener: Task2.FinishCallback = object: Task2.FinishCallback {
		override fun onFinish(event: TaskEvent) {
			// A missing thread controller is only reported; the load result is still applied.
			if (Clock.currentThreadController() == null) {
				ErrorReporter.Debug.putString("stage.threadController", stage.threadController.toString())
				ErrorReporter.Debug.report(IllegalStateException("current threadController is null"))
			}

			val task = event.task as PhotoLoadTask
			// The task is unhooked whatever the outcome, so a task is never handled twice.
			task.onStartSignal.remove2(startListener)
			task.onFinishCallback = null
			// A failed or cancelled load keeps photoLoadTask set and leaves the current content
			// alone.
			if (!task.isSuccess) {
				return
			}

			photoLoadTask = null
			// The checks for a disposed view or a disposed thread controller are only reached
			// after photoLoadTask is cleared, so a rejected result leaves no task behind.
			if (isDisposed) {
				ErrorReporter.Debug.putBoolean("attached", isAttached)
				ErrorReporter.Debug.putBoolean("cancelled", task.isCancelled)
				ErrorReporter.Debug.report(IllegalStateException("PhotoLandscapeView is already disposed"))
				return
			}
			if (stage.threadController.isDisposed()) {
				ErrorReporter.Debug.putBoolean("attached", isAttached)
				ErrorReporter.Debug.putBoolean("cancelled", task.isCancelled)
				ErrorReporter.Debug.report(IllegalStateException("landscape.threadController is already disposed"))
				return
			}

			val land = DisplayObjectContainer()
			land.name = "land.content"
			content = land
			val photo = task.photoLoaderValue ?: throw IllegalStateException("Required value was null.")
			// photoImage has to be set before applyParallaxOffset, because computeParallaxOffset
			// throws without it.
			setPhotoImage(photo)
			depthMap = task.maskDataValue
			landscapeImage = task.depthLoaderValue
			photoBackground = task.parallaxLoaderValue
			waterImage = task.waterMaskLoaderValue
			val depthInfo = viewInfo.manifest.depthInfo
			val photoLayer = PhotoSprite(context, depthInfo, photo, landscapeImage, photoBackground)
			parallaxLayer = photoLayer
			// Focus comes from the manifest, defaulting to 0, unless focusOverride is set.
			photoLayer.setFocus(computeParallaxFocus())
			land.addChild(photoLayer)
			applyParallaxOffset()
			// rotate
			val rotation = viewInfo.manifest.rotation
			// A value such as -90 passes this check but then falls through to the else branch
			// below.
			if (rotation % 90 != 0) {
				throw RuntimeException("Rotation must be a multiple of 90, rotation=$rotation")
			}

			val offset = MutablePoint()
			// Rotating about the origin moves the photo into negative coordinates, and the offset
			// moves it back. For a 400x300 photo, 90 moves it by x=300, 180 by (400, 300) and 270
			// by y=400.
			when (rotation) {
				0 -> {
					offset.x = 0f
					offset.y = 0f
				}
				90 -> {
					offset.x = photo.height.toFloat()
					offset.y = 0f
				}
				180 -> {
					offset.x = photo.width.toFloat()
					offset.y = photo.height.toFloat()
				}
				270 -> {
					offset.x = 0f
					offset.y = photo.width.toFloat()
				}
				360 -> {
					offset.x = 0f
					offset.y = 0f
				}
				else -> {
					throw RuntimeException("Unexpected rotation value=$rotation")
				}
			}

			land.setRotation((rotation * PI / 180).toFloat())
			land.setX(offset.x)
			land.setY(offset.y)
			// end of rotate
			landWidth = photo.width
			landHeight = photo.height
			val fitScale = task.scale
			val manifest = viewInfo.manifest
			setFitLandWidthFactor(fitScale)
			// Fit to width applies only when the manifest wants sky and a depth map was loaded.
			isFitToWidth = manifest.wantSky && getDepthMap() != null
			isPanEnabled = true
			// When the load finishes while detached, the content is kept, and doAfterAttach adds
			// it on the next attach.
			if (!isAttached) {
				return
			}

			// The reflection is added after the content is in the display; then the landscape is
			// laid out again, its parent Box is invalidated, and the light stub is set up.
			landscapeDisplay.container.addChild(land)
			setupReflection()
			landscape.relayout()
			val box = landscape.parent as Box
			box.invalidate()
			setupLandscapeStub()
		}
	}

	override fun doAfterAttach() {
		super.doAfterAttach()
		// Without content, a load is started unless one is already running; the finish callback
		// adds the content later.
		var content = content ?: run {
			if (photoLoadTask == null) {
				val task = createPhotoLoadTask()
				task.start()
				photoLoadTask = task
			}

			return
		}

		// Content from an earlier attach that is no longer parented is added again, along with its
		// reflection.
		if (content.getParent() == null) {
			landscapeDisplay.container.addChild(content)
			setupReflection()
		}

		updateLight()
	}

	override fun doAttach() {
		super.doAttach()
		context.changeEvent.add(contextDeltaListener)
		updateParallaxState()
		val landscape = landscape as PhotoLandscape
		if (landscape.isDisposed) {
			Log2.warn("landscape is already disposed")
		}

		// The water option listener is added on the main thread; doDetach removes it the same way.
		Clock.mainThreadController().post { YoModel.options.onChange.add(waterOptionsListener) }
		if (loadPending) {
			loadPending = false
			loadPhoto()
		}
	}

	override fun doCreatePreloadTask(): Task2 {
		var task: PhotoLoadTask
		val result = TaskBase()
		result.setName("PhotoLand.preloadTask")
		val landscape = landscape as PhotoLandscape
		if (!landscape.isManifestLoaded) {
			throw IllegalStateException("Manifest is not loaded yet")
		}

		task = createPhotoLoadTask()
		// The preload has to be the first photo load of this view.
		check(photoLoadTask == null)
		photoLoadTask = task
		result.add(task)
		// A water layer is loaded up front only when the option is on and the manifest declares
		// water; setupReflection takes its layer later.
		val glue = GeneralOptions.toShowWaterInPhotoLandscapes && viewInfo.manifest.water != null
		if (glue) {
			val waterLayer = WaterLayer(this)
			val task = WaterLoadTask(waterLayer)
			result.add(task)
			waterLoadTask = task
		}

		// The combined photo and water preload is wrapped in a 2000 ms TimeoutTask.
		return TimeoutTask(2000L, result)
	}

	override fun doDetach() {
		// A load still running is cancelled so that its result is never applied after detach.
		if (photoLoadTask != null) {
			photoLoadTask!!.cancel()
			photoLoadTask = null
		}

		context.changeEvent.remove(contextDeltaListener)
		val signal = context.renderer.ticker.onTick
		if (signal.hasListener(parallaxRotationListener)) {
			signal.remove2(parallaxRotationListener)
		}

		Clock.mainThreadController().post { YoModel.options.onChange.remove(waterOptionsListener) }
		super.doDetach()
	}

	override fun doDispose() {
		Log2.log("PhotoLand.doDispose(), id=" + landscape.getLandscapeInfo()?.id)
		val renderer = getRenderer()
		// The renderer listener added in doStart is removed here.
		if (renderer.onCreated.hasListener(rendererListener)) {
			renderer.onCreated.remove2(rendererListener)
		}

        // The water load is cancelled before its layer and the content are released.
        waterLoadTask?.let {
            if (it.isRunning) {
                it.cancel()
            }

            waterLoadTask = null
        }
        waterLayer?.let {
            disposeWaterLayer(it)
            waterLayer = null
        }
		content?.let {
			disposeContent()
		}
	}

	override fun doInit() {
		super.doInit()
		setVectorOffset(0f, 0f)

		// Panning is enabled only once a photo has loaded.
		isPanEnabled = false
		// updateParallaxState treats the view as frozen when it decides whether parallax runs.
		isFrozen = true
		setMinDistance(1f)
		setMaxDistance(1000f)

		add(skyLayer)

		add(landscapeDisplay)
		setFitLandWidthFactor(1f)
		// Used by createLandscapeFile as the landscape address on LandscapeServer.
		landscapeUrl = landscape.getLandscapeInfo()?.id ?: throw IllegalStateException("Required value was null.")
		reflection = LandscapeReflection(context)
	}

	override fun doLandscapeContextChange(delta: ChangeFlags) {
		// The tint is redone only on light changes or on a full change.
		if (delta.allChanged || delta.lightChanged) {
			updateLight()
		}
	}

	override fun doReflectParallax() {
		if (content == null) {
			return
		}

		val s = vectorOffset
		val isParallaxEnabled = context.isParallaxEnabled() && parallaxActive
		val c = parallaxLayer ?: throw IllegalStateException("Required value was null.")
		// Example: a camera position of (2, 1), scale 2 and zoom 1.5 give a depth offset of (6,
		// -3); the y value is negated.
		if (isParallaxEnabled) {
			val scale = vectorScale
			val cameraPosition = parallaxOffset
			val zoom = getZoomFactor(parallaxDistance)
			var dx = 0f
			var dy: Float
			if (cameraPosition != null) {
				dx = cameraPosition.x * scale * zoom
				dy = -cameraPosition.y * scale * zoom
			} else {
				dy = 0f
			}

			c.setDepthOffset(dx, dy)
			c.setParallaxOffset(s.x * scale * zoom, s.y * scale * zoom)
		} else {
			// When parallax is off, both offsets are reset so the sprite keeps no earlier shift.
			c.setParallaxOffset(0f, 0f)
			c.setDepthOffset(0f, 0f)
		}
	}

	override fun doStart() {
		val renderer = getRenderer()
		renderer.onCreated.add2(rendererListener)
	}

	fun setParallaxActive(value: Boolean) {
		// Setting the same value again does nothing, so the sprite offsets are only recomputed on
		// a change.
		if (parallaxActive == value) {
			return
		}

		parallaxActive = value
		doReflectParallax()
	}

	fun setPhotoImage(texture: PixiTexture) {
		photoImage = texture
	}

	override fun sampleOcclusion(x: Float, y: Float): Float {
		val c = parallaxLayer
		val image = depthMap
		var result = 0f
		// Returns 0 when there is no depth map, when the sprite is not on stage, or when the
		// bitmap has more than one channel.
		if (image == null) {
			return result
		}

		if (c != null && c.isOnStage() && image.getChannels() == 1) {
			scratchPoint.set(x, y)
			// The point is converted into the sprite's local pixel space in scratchPoint, so the
			// shared point is overwritten.
			c.globalToLocal(scratchPoint, scratchPoint)
			val x = scratchPoint.x.toInt()
			val y = scratchPoint.y.toInt()
			if (y < 0) {
				return result
			}

			var a = image.getPixel(x, y, 1).toInt() and 0xff
			// A byte of 255 gives 0, 0 gives 1, and 51 gives 0.8.
			result = 1 - a / 255f
		}

		return result
	}

	private fun setupReflection() {
		val c = content ?: throw IllegalStateException("Required value was null.")
		// Index 0 keeps the reflection under the photo sprite.
		c.addChildAt((reflection), 0)
		val sky = skyLayer.getSky()
		val skyReflection = ClassicSky.SkyReflection(sky)
		reflection.addReflection(skyReflection)
		// Only a water load made by the preload task is taken here; its layer moves to waterLayer
		// and the task reference is dropped.
		val loadTask = waterLoadTask ?: return

		val wl = loadTask.layer
		this.waterLayer = wl
		waterLoadTask = null
		wl ?: return

		// If the water option was turned off during loading, the loaded layer is disposed instead
		// of shown.
		if (GeneralOptions.toShowWaterInPhotoLandscapes) {
			attachWater(wl)
		} else {
			wl.dispose()
			waterLayer = null
		}
	}

	private fun attachWater(layer: WaterLayer) {
		val cloned = parallaxLayer ?: throw IllegalStateException("Required value was null.")
		// The reflection is registered before the mask texture is checked.
		val r = WaterReflection(layer, cloned)
		waterReflection = r
		reflection.addReflection((r))
		val iSourceMap = waterImage
		if (iSourceMap != null) {
			// A mask with neither a GL texture nor a source makes the layer unusable, so the layer
			// is disposed.
			if (!(iSourceMap.hasGlTexture() || iSourceMap.source != null)) {
                layer.dispose()
                waterLayer = null
				return
			}

			layer.setCustomTexture(photoImage)
			layer.setMaskTexture(iSourceMap)
			layer.reflection = reflection
			val isLite = BuildFlags.isLite
			layer.setWinterIce(!isLite)
			layer.setX(0f)
			layer.setY(0f)
			layer.setSize(landWidth.toFloat(), landHeight.toFloat())
			val configFlags = AppSettings.FeatureFlags
			// Subsurface is off on android below API level 24, and global foam follows it.
			val supportSubSurface = !(configFlags.getPlatform() == "android" && configFlags.getApiLevel() < 24)
			layer.setSubsurface(supportSubSurface)
			layer.setBeach(false)
			layer.setDeepWater(false)
			layer.setFoamLocal(true)
			layer.setFoamGlobal(supportSubSurface)
			layer.setFoamShadow(false)
			// Interactive waves also need GL version 3 or higher.
			layer.setInteractiveWaves(supportSubSurface && getRenderer().getGlVersion() >= 3)
			layer.setSnow(false)
			waterLayer = layer
			landscapeDisplay.container.addChild(layer)
		}
	}

	private fun createPhotoLoadTask(): PhotoLoadTask {
		val view = this.view as PhotoLandscapeView
		val task = PhotoLoadTask(view)
		// Started tasks are passed to the landscape, and finishListener unhooks both listeners
		// when the task finishes.
		task.onStartSignal.add2(startListener)
		task.onFinishCallback = finishListener

		return task
	}

	private fun disposeLandscapeStub() {
		if (landscapeStub == null) {
			// Callers check for the stub first, so a missing one is a state error.
			throw IllegalStateException("myLandscapeStub is null")
		}

		val stub = landscapeStub
        stub!!.dispose()
        landscapeStub = null
    }

    private fun disposeWaterLayer(layer: WaterLayer) {
        // The water reflection is removed from the shared reflection before the layer is disposed.
        val wr = waterReflection ?: throw IllegalStateException("Required value was null.")
        reflection.removeReflection((wr))
        waterReflection = null
        layer.dispose()
    }

	private fun disposeContent() {
		val c = content ?: throw IllegalStateException("myContent is null")
		// The fade timer is stopped first, so fadeListener cannot tint content that is already
		// disposed.
		fadeTimer?.let {
			it.stop()
			it.onTick.remove2(fadeListener)
			fadeTimer = null
		}
		landscapeStub?.let {
			disposeLandscapeStub()
		}

		c.parent?.let {
			it.removeChild(c)
		}

		c.dispose()
		content = null
		photoImage?.dispose()
		photoImage = null
		// The depth map is cleared rather than disposed.
		depthMap?.clear()
		depthMap = null
		landscapeImage?.dispose()
		landscapeImage = null
		photoBackground?.dispose()
		photoBackground = null
		waterImage?.dispose()
		waterImage = null
	}

	private fun computeParallaxFocus(): Float {
		val info = viewParallaxInfo
		var result = info?.focus ?: 0f
		if (!focusOverride.isNaN()) result = focusOverride

		return result
	}

	private fun computeParallaxOffset(out: MutablePoint) {
		parallaxLayer ?: return
		val photo = photoImage ?: throw IllegalStateException("Required value was null.")
		val scale = vectorScale
		// Example: a photo width of 2000 and scale 2 give a factor of 50, so a radiusFactor of
		// (0.4, -0.2) gives an offset of (20, -10).
		val photoFactor = photo.width / scale * 0.05f
		var dx = 0f
		var dy = 0f
		val info = viewParallaxInfo
		if (info != null) {
			// A manifest that has parallax info but no radiusFactor throws.
			val radiusFactor = info.radiusFactor ?: throw IllegalStateException("Required value was null.")
			dx = radiusFactor.x * photoFactor
			dy = radiusFactor.y * photoFactor
		}

		val p = parallaxOverride
		if (p != null) {
			dx = p.x * photoFactor
			dy = p.y * photoFactor
		}

		out.x = dx
		out.y = dy
	}

	private val viewParallaxInfo: ParallaxInfo?
		get() = viewInfo.manifest.parallaxInfo

	private fun hasPhotoBackground(): Boolean {

		return photoBackground != null
	}
	private fun updateWater() {
		if (isDisposed) {
			return
		}
		// The change is applied on the landscape thread, and disposal is checked again there
		// because it may happen before the post runs.
		landscape.threadController.post {
			if (isDisposed) {
				return@post
			}
			val manifest = viewInfo.manifest
			val hasWater = manifest.water != null
			if (!hasWater) {
				return@post
			}
			val toHaveWater = waterLayer != null
			// Nothing is done when the presence of a water layer already matches the option.
			if (toHaveWater == GeneralOptions.toShowWaterInPhotoLandscapes) {
				return@post
			}
			if (GeneralOptions.toShowWaterInPhotoLandscapes) {
				// While a water load is already running, turning water on does nothing more.
				if (waterLoadTask == null) {
					val task: WaterLoadTask =
						WaterLoadTask(WaterLayer(this@PhotoLandscapeView))
					task.onFinishCallback = LoadCompletionCallback(this@PhotoLandscapeView, task)
					waterLoadTask = task
					task.start()
					return@post
				}
			} else {
				// Turning water off cancels any load in progress and disposes the current layer.
				var task: WaterLoadTask? = waterLoadTask
				task?.let {
					it.cancel()
				}
				waterLoadTask = null
				waterLayer?.let { disposeWaterLayer(it) }
				waterLayer = null
			}
		}
	}

	private fun loadPhoto() {
		if (content != null) {
			disposeContent()
		}
		// Any earlier load is cancelled so that only the newest one builds content.
		photoLoadTask?.cancel()
		val task = createPhotoLoadTask()
		task.start()
		photoLoadTask = task
	}

	private fun applyParallaxOffset() {
		// Uses the shared scratchPoint as the output of the offset.
		computeParallaxOffset(scratchPoint)
		setVectorOffset(scratchPoint.x, scratchPoint.y)
		doReflectParallax()
	}

	private fun updateParallaxState() {
		val landscapeInfo = landscape.getLandscapeInfo() ?: throw IllegalStateException("Required value was null.")
		val manifest = landscapeInfo.manifest
		val parallaxInfo = manifest.defaultView.parallaxInfo
		// Parallax runs only when frozen, playing and enabled, and when the default view has
		// parallax info or parallax is allowed and a background texture was loaded.
		val parallaxActive = (isFrozen && context.isPlay() && context.isParallaxEnabled()
                && (!(parallaxInfo == null && (!parallaxAllowed || !hasPhotoBackground()))))
		val signal = context.renderer.ticker.onTick
		setParallaxActive(parallaxActive)
		if (parallaxActive) {
			// Speed precedence: the library default, then the manifest speed, then speedOverride.
			parallaxSpeed = ParallaxInfo.SPEED_RPS
			if (parallaxInfo != null) {
				parallaxSpeed = parallaxInfo.speedRps
			}

			if (!speedOverride.isNaN()) {
				parallaxSpeed = speedOverride
			}

			if (!signal.hasListener(parallaxRotationListener)) {
				signal.add2(parallaxRotationListener)
			}
		} else {
			// The tilt is reset only if the rotation listener was attached.
			if (signal.hasListener(parallaxRotationListener)) {
				signal.remove2(parallaxRotationListener)
				setTilt(0f, 0f)
			}
		}
	}

	private fun updateLight() {
		val smallContent = content ?: return
		val isNight = viewInfo.isNight()
		val dayColor = context.skyColors.getColor()
		// at night the photo keeps its own colors
		var color: Int = if (isNight) 0xffffff else dayColor
		// The transform is fetched again from the content on each call, then tinted by the sky
		// color at lightAlpha strength.
		colorTransform = smallContent.requestColorTransform()
		ColorTransform.applyTint(colorTransform, color, 0, lightAlpha)
		smallContent.applyColorTransform()
	}

	fun createLandscapeFile(fileName: String): FileDownloadTask {
		var fileName = fileName
		val id = viewInfo.id
		if (id != null) {
			// Example: a view id of "night" and "photo.jpg" give "night_photo.jpg".
			fileName = "${id}_${fileName}"
		}

		val task = LandscapeServer.createFileDownloadTask(landscapeUrl, fileName)

		return task
	}

	fun setupLandscapeStub() {
		val p = stage.renderer ?: throw IllegalStateException("Required value was null.")
		// When rendering is allowed, there is no fade: the stub is dropped and full light applies
		// at once.
		if (p.isRenderAllowed()) {
			landscapeStub?.let {
				it.dispose()
				landscapeStub = null
			}

			lightAlpha = 1f
			updateLight()
			return
		}
		else {
			// Otherwise the photo starts untinted and fades in through a 16 ms timer.
			lightAlpha = 0f
			updateLight()
		}

		val fadeTimer = DelayTimer(16L)
		fadeTimer.onTick.add2(fadeListener)
		fadeTimer.start()
		this.fadeTimer = fadeTimer
		val stub = SkyTintPart(view)
		landscapeStub = stub
		// The stub starts one vectorScale above the horizon and fills to the bottom; with
		// landHeight 1000 and the horizon at 600, it is 400 high.
		stub.y = getHorizonLevelPx() - 1 * vectorScale
		stub.setSize(landWidth.toFloat(), (landHeight - getHorizonLevelPx()).toFloat())
		// Index 0 keeps the stub under the reflection and the photo content.
		landscapeDisplay.container.addChildAt(stub, 0)
	}

	fun getDepthMap(): PixelBitmap? {
		return depthMap
	}

	private class WaterReflection(private val waterLayer: WaterLayer, sprite: PhotoSprite): LandscapeReflection.Reflection(sprite) {
		override val offset: Float get() {

			// The water reflection offset is the sum of the water manifest's horizon level and its
			// reflection shift.
			return waterLayer.manifestConfig.getHorizonLevel() +
				waterLayer.manifestConfig.getReflectionShift()
		}
	}

	/**
	 * Puts the layer of a water load that the water option started on the landscape; a cancelled
	 * load's layer is dropped.
	 */
	private class LoadCompletionCallback(private val view: PhotoLandscapeView, private val task: WaterLoadTask) : Task2.FinishCallback {
		override fun onFinish(event: TaskEvent) {
			// Cleared first, so that updateWater can start another load whatever the outcome.
			view.waterLoadTask = null
			if (!task.isSuccess || view.isDisposed) {
				task.layer.dispose()
				return
			}
			view.waterLayer = task.layer
			view.attachWater(task.layer)
		}
	}

	/**
	 * Hands each task that starts to the landscape, which watches it.
	 */
	private class TaskEventForwarder(
		private val landscape: Landscape
	) : EventListener<Event> {
		override fun onEvent(value: Event) {
			// Any event that is not a TaskEvent fails the cast.
			val task = (value as TaskEvent).task
			landscape.addTask(task)
		}
	}
}
