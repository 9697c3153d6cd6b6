/*
 * Holds the sky's screen geometry (size, scale, offset) and works out sun and moon screen
 * positions, sizes and sky gradient colors from the moment model's sun and moon state. Changes are
 * gathered into one pending SkyModelDelta through getOrCreateState. updateRunnable, wrapped by
 * validateThread, sends that delta on eventDispatcher as a CHANGE event and then clears it. A
 * listener on the landscape's changeEvent drops the cached gradient points and recomputes the noon
 * sun angle. It also raises delta flags when the night or sun-visibility state flips. setSize must
 * be called before positions mean anything, because width and height start at -1.
 */
package sky

import animation.AnimatedProperty
import animator.PropertyAnimator
import time.ThreadLoopFactory
import time.TimeUtils
import app.bridge.BuildFlags
import app.bridge.Callback2
import log.Log2
import gradient.GradientControlPoint
import gradient.GradientUtils
import yo.lib.mp.model.location.moment.SunMoonStateComputer
import rs.lib.mp.color.ColorAlpha
import rs.lib.mp.color.ColorUtil as ColorUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.interpolator.InterpolationPoint
import rs.lib.mp.interpolator.LinearInterpolator2
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.thread.Validator as ThreadChecker
import landscape2.LandscapeContext
import landscape2.ChangeFlags as LandscapeContextDelta
import yo.lib.mp.model.location.moment.MomentModel
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class SkyModel(landscapeContext: LandscapeContext) {
	private var horizonLevel = 0f
	@JvmField
	var sunPositionOverride: MutablePoint? = null
	@JvmField
	var moonPositionOverride: MutablePoint? = null
	private var offsetX = 0f
	private var offsetY = 0f
	/**
	 * The pending delta. getOrCreateState creates it lazily, and updateRunnable sends it and sets
	 * it back to null.
	 */
	private var updateState: SkyModelDelta? = null
	/**
	 * Cached result of getGradientPoints; null forces a rebuild from the current sun elevation on
	 * the next call.
	 */
	private var gradientPoints = null as ArrayList<GradientControlPoint>?
	@JvmField
	var landscape: LandscapeContext = landscapeContext
	@JvmField
	var eventDispatcher = Signal()
	private var width = -1f
	private var height = -1f
	private var fixedTime = Float.NaN
	@JvmField
	var enabled = true
	var whiteAlphaValue: Float = 1f
		get() {
			return field
		}
		set(value) {
			// Only a real change marks whiteAlphaChanged, so animating to the same value raises no
			// event.
			if (whiteAlphaValue == value) return
			field = value
			getOrCreateState().whiteAlphaChanged = true
		}
	var ticker: PropertyAnimator = PropertyAnimator.ofFloat(this, WhiteAlphaProperty().target)
		private set
	@JvmField
	var momentModel: MomentModel = landscape.momentModel
	private var fixedWidth = Float.NaN
	private var sunVerticalAngle = 40f
	/**
	 * All four points are overwritten on every getSunYForElevation call, so only their count
	 * matters here.
	 */
	private val sunInterpolator: LinearInterpolator2 = run {
		val points = arrayOf(
			InterpolationPoint(0f, 0),
			InterpolationPoint(0f, 0f),
			InterpolationPoint(0f, 0f),
			InterpolationPoint(0f, 0f)
		)
		LinearInterpolator2(points)
	}
	private val gradient = SkyInterpolator()
	private val sizeInterpolator = SizeInterpolator()
	private val colorInterpolator = NativeCategoryRepository()
	private val glowInterpolator = GlowInterpolator()
	private var scale: Float = 1f
	private var valid = true
	private var lightColor = 0xe0e0e0
	private var nightColor = 0x9DAAB2
	private var factor: Float = 1f
	/**
	 * Shared output object for GradientUtils.computeColor, used by both getGradientPoints and
	 * getAlphaColor.
	 */
	private val tempColor = ColorAlpha()
	private val updateRunnable = object : Callback2 {
        override fun run() {
			val state = updateState
			if (state == null) {
				return
			}
			val event = DeltaEvent(Event.CHANGE, state)
            // updateState is cleared before dispatching, so a listener that changes the model
            // during dispatch starts a fresh delta instead of editing the one being sent.
            updateState = null
            eventDispatcher.dispatch(event)
        }
    }
	private val eventListener = object: EventListener<DeltaEvent> {
		private fun onLandscapeChanged(event: DeltaEvent) {
			val delta = event.value as LandscapeContextDelta
			val state = getOrCreateState()
			state.delta = delta
			val momentDelta = delta.delta
			// Astro or full changes move the sun, so the cached gradient is dropped and later
			// rebuilt for the new elevation.
			if (delta.allChanged || momentDelta?.astro == true) {
				gradientPoints = null
			}
			if (delta.lightChanged || delta.airChanged) {
				state.gradientChanged = true
				gradientPoints = null
			}
			// The noon angle only depends on the day and place, so it is recomputed only on full
			// or day changes.
			if (delta.allChanged || momentDelta?.all == true || delta.dayChanged) {
				updateSunState()
			}
			// nightChanged and sunVisibilityChanged are raised only on a flip against the last
			// seen value, not on every event.
			val night = isNight
			if (night != wasNight) {
				wasNight = night
				state.nightChanged = true
			}
			val visible = isSunVisible()
			if (visible != sunVisible) {
				sunVisible = visible
				state.sunVisibilityChanged = true
			}
		}

		override fun onEvent(value: DeltaEvent) {
			onLandscapeChanged(value)
		}
	}
	private val validateThread = ThreadChecker(updateRunnable, "SkyModel.validate()")
	/**
	 * Elevation scale for the moon: mapElevation outputs at most this value, and
	 * getHeightForElevation divides by it.
	 */
	private val sunRadius = 20f
	private var sunVisible = false
	private var wasNight = false

	/**
	 * Adapter that lets the animator read and write whiteAlphaValue through its setter, so
	 * animation steps still flag the delta.
	 */
	class WhiteAlphaProperty: AnimatedProperty<SkyModel, Float>("whiteAlpha") {
		override fun get(ob: SkyModel): Float {
			return ob.whiteAlphaValue
		}

		override fun set(ob: SkyModel, value: Float) {
			ob.whiteAlphaValue = value
		}
	}

	/**
	 * Supplies the alpha gradient blended into the sky colors; setSize resets it and dispose
	 * disposes it.
	 */
	private val gradientCache = SkyMistCover(this)

	init {
		updateSunState()
		landscape.changeEvent.add2(eventListener)
	}

	/**
	 * Maps an azimuth to x across the fixed width, centred in the real width. Example: width 1000,
	 * fixedWidth 800, azimuth 90 in the north gives 800*0.25 + 100 = 300. In the south the azimuth
	 * is shifted by 180, giving 800*0.75 + 100 = 700.
	 */
	private fun getSunX(f: Float): Float {
		val width = this.width
		if (width.isNaN()) {
			Log2.info("getSunXForAzimuth(), getWidth() is undefined")
			return Float.NaN
		}
		val info = momentModel.location.info
		if (info == null) {
			Log2.info("getSunXForAzimuth(), Location.info missing")
			return Float.NaN
		}
		val azimuth = if (info.earthPosition.latitude > 0) f else (f + 180) % 360
		val weight = azimuth / 360
		val baseWidth = if (this.fixedWidth.isNaN()) this.width else fixedWidth
		val sx: Float = baseWidth * weight
		return (width - baseWidth) / 2 + sx
	}

	/**
	 * Out-of-range angles are logged and ignored, so the previous value stays.
	 */
	private fun setSunVerticalAngle(angle: Float) {
		if (angle < 1 || angle > 90) {
			Log2.info("ClassicSkyPart, sunVerticalAngleRange.set(), the angle is invalid, angle=" + angle)
			return
		}
		sunVerticalAngle = angle
	}

    private fun getSizeForElevation(elevation: Float): 	Float {
        return (sizeInterpolator.get(elevation) as Float) * 66f
    }

    /**
     * Builds a piecewise-linear curve: elevation -0.8333 puts the sun half its size below the
     * bottom edge, 0 puts it at the bottom, 8 puts it 66 above, and the noon angle puts it at
     * sunViewY. Below -0.8333 the code extends the slope between the first and fourth points, not
     * the first two. Example: with vv 40, elevation -5 gives fy + 4.1667*(fy - sunViewY)/40.8333.
     */
    private fun getSunYForElevation(elevation: Double): Float {
        val viewHeight = landscape.renderer.height
        val sunViewY = min(viewHeight / scale, height - 132)
        val sunSize = getSizeForElevation(-0.8333333f)
        val fy = height + sunSize / 2
        val vv: Float = sunVerticalAngle
        sunInterpolator.xVector.set (0, -0.8333333f)
        sunInterpolator.yVector.set (0, fy)
        sunInterpolator.xVector.set (1, 0f)
        sunInterpolator.yVector.set (1, height)
        sunInterpolator.xVector.set (2, 8f)
        sunInterpolator.yVector.set (2, height - 66f)
        sunInterpolator.xVector.set (3, vv)
        sunInterpolator.yVector.set (3, sunViewY)
        return if (elevation < -0.8333333f) {
            // below the horizon the line through the first two points is extended linearly
            val yDelta = (vv - -0.8333333f).toDouble()
            val xDelta = elevation - -0.8333333f
            val yValue = fy - sunViewY
            (fy - xDelta * yValue / yDelta).toFloat()
        }
        else sunInterpolator.get(elevation.toFloat()) as Float
    }

	/**
	 * Computes the sun elevation at a time built from the moment's local time through the builder
	 * and time zone, and uses it as sunVerticalAngle. If location info is missing, the angle stays
	 * unchanged.
	 */
	private fun updateSunState() {
		val location = landscape.getLocation()
		val sunMoonStateComputer = SunMoonStateComputer()
		val moment = momentModel.moment
		val noon = moment.getLocalTime()
		val gb = ThreadLoopFactory.create()
		gb.time = noon
		gb.set(11, 12)
		sunMoonStateComputer.time = TimeUtils.convert(gb.build(), moment.timeZone)
		val info = location.info ?: return
		val et = info.earthPosition
		val noonState = sunMoonStateComputer.compute(et)
		val noonAltitude = noonState.elevation
		// A result below 1 (for example -3) is rejected and the old angle kept. A result of 5 is
		// accepted and then raised to 10 by the next line.
		setSunVerticalAngle(noonAltitude.toFloat())
		if (sunVerticalAngle < 10) setSunVerticalAngle(10f)
	}

	/**
	 * Elevations above 3/4 of sunRadius are squeezed into the last quarter. With radius 20 the
	 * threshold is 15, so 52.5 maps to 15 + 5*37.5/75 = 17.5 and 90 maps to 20.
	 */
	private fun mapElevation(elevation: Double, sunRadius: Float): Double {
		var elevation = elevation
		if (elevation > 90) {
			Log2.info("elevation > 90, value=" + elevation)
			elevation = 90.0
		}
		val threshold: Float = 3 * sunRadius / 4
		val range: Float = 1 * sunRadius / 4
		if (elevation > threshold) return threshold + (range * (elevation - threshold) / (90 - threshold))
		return elevation
	}
	/**
	 * Unlike getSunX, this uses the full width, ignores fixedWidth and throws when location info
	 * is missing.
	 */
	private fun azimuthToX(azimuth: Double): Float {
		val info = momentModel.location.info ?: throw IllegalStateException("Required value was null.")
		return (if (info.earthPosition.latitude > 0) width * azimuth / 360 else width * ((azimuth + 180) % 360) / 360).toFloat()
	}
	fun getScaledSunPosition(p: MutablePoint): MutablePoint {
		getSunPosition(p)
		p.x *= scale
		p.y *= scale
		return p
	}
	fun getSunPosition(p: MutablePoint): MutablePoint {
		val override = sunPositionOverride
		if (override != null) {
			p.x = override.x
			p.y = override.y
			return p
		}
		val sunAzimuth = momentModel.astro.sunMoonState.sun.azimuth
		val elevation = sunAltitude
		var x: Float = getSunX(sunAzimuth.toFloat())
		var y = getSunYForElevation(elevation.toDouble())
		p.x = x
		p.y = y
		return p
	}
	/**
	 * Raw sun elevation in degrees; unlike moonElevation, it is not passed through mapElevation.
	 */
	val sunAltitude: Float
		get() {
			val value = momentModel.astro.sunMoonState.sun.elevation
			return value.toFloat()
		}
	val offsetXValue: Float
		get() = offsetX
	val offsetYValue: Float
		get() = offsetY

	fun invalidateGradient() {
		getOrCreateState().gradientChanged = true
	}

	val isValid
		get() = this.valid
	/**
	 * True only when the transition phase is exactly 1, so a partly overcast sky counts as not
	 * overcast.
	 */
	val isOvercast: Boolean
		get() {
			val value = momentModel.weather.sky.overcastTransitionPhase
			return value == 1f
		}
	val isNight: Boolean
		get() {
			val isOvercast = isOvercast
			if (isOvercast) return false
			return sunAltitude >= -6
		}
	/**
	 * The span vv is at least 132. Example: height 600, renderer height 400, scale 1 gives padding
	 * 433 and vv 167, so elevation 20 gives y 433 and elevation 10 gives 516.5.
	 */
	fun getHeightForElevation(elevation: Double): Float {
		val devicePadding = landscape.renderer.height / scale + 33
		val vv = max(132f, height - devicePadding)
		return height - (elevation / sunRadius * vv).toFloat()
	}

	/**
	 * Every call invalidates validateThread, even when a delta already exists, so all flags set
	 * before the next run go out in one event.
	 */
	fun getOrCreateState(): SkyModelDelta {
		var state = updateState
		if (state == null) {
            state = SkyModelDelta()
            updateState = state
        }

        validateThread.invalidate()
        return state
    }

	fun setFixedTime(value: Float) {
		fixedTime = value
	}
	fun setOffset(x: Float, y: Float) {
		if (offsetX == x && offsetY == y) return
		offsetX = x
		offsetY = y
		getOrCreateState().offsetChanged = true
	}
	fun getScale(): Float = scale

	fun setScale(value: Float) {
		if (scale == value) return
		scale = value
		getOrCreateState().scaleChanged = true
	}
	/**
	 * A bad width is logged and ignored. A bad height is rejected only when BuildFlags.debug is
	 * set. A size change is reported as scaleChanged.
	 */
	fun setSize(newWidth: Float, newHeight: Float) {
		if (newWidth.isNaN() || newWidth <=0) Log2.warning("SkyModel.setSize(), unexpected width", "width=" + newWidth)
		else if ((newHeight.isNaN() || newHeight <= 0) && BuildFlags.debug) Log2.warning("SkyModel.setSize(), unexpected height", "height=" + newHeight)
		else {
			if (width == newWidth && height == newHeight) return
			width = newWidth
			height = newHeight
			getOrCreateState().scaleChanged = true
			gradientCache.reset()
		}
	}
	/**
	 * No delta flag is raised, so listeners are not told that sun x positions moved.
	 */
	fun setFixedWidth(value: Float) {
		if (fixedWidth == value) return
		fixedWidth = value
	}
	fun requestValidate() {
		validateThread.request()
	}
	val moonColor: Int
		get() {
			val y = getHeightForElevation(moonElevation.toDouble())
			val r = getAlphaColor(y)
			return r
		}

	fun dispose() {
        landscape.changeEvent.remove2(eventListener)
        gradientCache.dispose()
		if (ticker.isRunning()) ticker.cancel()
    }

	/**
	 * Returns the first point's color for ratios at or before it, a mix between the bracketing
	 * points otherwise, and -1 past the last point.
	 */
	fun getGradientColor(ratio: Int): Int {
		if (ratio < 0 || ratio > 255) throw RuntimeException("ratio is out of range, ratio=" + ratio)
		val list = getGradientPoints()
		var previous: GradientControlPoint? = null
		var point: GradientControlPoint
		for (i in 0 until list.size) {
			point = list[i]
			if (ratio <= point.position) {
				if (previous == null) return point.color
				val fraction = (ratio - previous.position) / (point.position - previous.position)
				return ColorUtils.mix(previous.color, point.color, fraction)
			}
			previous = point
		}
		return -1
	}

	/**
	 * Gradient point data is located in range 0..255
	 */
	fun getGradientPoints(): ArrayList<GradientControlPoint> {
		landscape.renderer.threadController.checkThread()

		val list = gradientPoints
		if (list != null) return list
		landscape.renderer.threadController.checkThread()

		val moment = momentModel
		val sunState = moment.astro.sunMoonState
		val sun = sunState.sun
		val altitude = sun.elevation
		// Each point's color is blended in place with the mist color and alpha sampled at the same
		// position.
		val list2 = gradient.get(altitude.toFloat()) as ArrayList<GradientControlPoint>
		val alphaGradient = gradientCache.getAlphaGradientPoints()
		if (alphaGradient != null) {
			for (point in list2) {
				GradientUtils.computeColor(alphaGradient, point.position, tempColor)
				point.color = ColorUtils.applyAlpha(point.color, tempColor.alpha, tempColor.color)
			}
		}
		gradientPoints = list2
		// The rebuilt list also goes into a pending delta, if there is one.
		updateState?.gradientPoints = list2
		return list2
	}

	fun getWidth(): Float {
		return width
	}

	fun getHeight(): Float {
		return height
	}

	fun getFixedTime(): Float {
		return fixedTime
	}

	fun getHorizonLevel(): Float {
		return horizonLevel
	}

	val gradientCache2: SkyMistCover
		get() = gradientCache

	val glowFactor: Float
		get() {
			val elevation = moonElevation.toDouble()
			return (glowInterpolator.get(elevation.toFloat()) as Float) * 64f
		}
	/**
	 * The moon uses full-width azimuthToX and the mapped elevation with getHeightForElevation, not
	 * the sun's curve.
	 */
	fun getMoonPosition(p: MutablePoint): MutablePoint {
		val override = moonPositionOverride
		if (override != null) {
			p.x = override.x
			p.y = override.y
			return p
		}
		val sunAzimuth = momentModel.astro.sunMoonState.moon.azimuth
		val elevation = moonElevation
		var x: Float = azimuthToX(sunAzimuth)
		var y = getHeightForElevation(elevation.toDouble())
		p.x = x
		p.y = y
		return p
	}
	fun getScaledMoonPosition(p: MutablePoint): MutablePoint {
		getMoonPosition(p)
		p.x *= scale
		p.y *= scale
		return p
	}
	val moonElevation: Float
		get() {
			val value = momentModel.astro.sunMoonState.moon.elevation
			return mapElevation(value, sunRadius).toFloat()
		}
	val nightColor2: Int
		get() = nightColor

	val lightColor2: Int
		get() = lightColor

	val factor2: Float
		get() = factor

	val scale2: Float
		get() = scale

	/**
	 * Samples the gradient at y's share of the height. Example: height 600 and y 300 give position
	 * 127.5; y outside 0..height is clamped. A zero height or no color gives white.
	 */
	fun getAlphaColor(y: Float): Int {
		if (height == 0f) return 0xffffff
		var r = y / height
		if (r < 0) r = 0f else if (r > 1) r = 1f
		val l = 255 * r
		val color = GradientUtils.computeColor(getGradientPoints(), l, tempColor)
		if (color == null){
			Log2.info("alphaColor is null")
			return 0xffffff;
		}
		return color.color
	}
	val interpolatedColor: Int
		get() {
			val alt = sunAltitude

			return colorInterpolator.get(alt) as Int;
		}
	/**
	 * The sun shows unless the sky is fully overcast or the sun is more than a degree below the
	 * horizon.
	 */
	fun isSunVisible(): Boolean = !isOvercast && sunAltitude > -1f

	/**
	 * The sun size uses the raw altitude while the moon size uses the mapped elevation.
	 */
	val sunSize: Float
		get() = getSizeForElevation(sunAltitude)

	val moonSize: Float
		get() = getSizeForElevation(moonElevation)

	companion object {
		// Clamps exp(3.2894v - 0.2)*0.045529 to 0..1. Example: v 0 gives about 0.037 and v 1 gives
		// about 1.0.
		fun computeAlpha(value: Float): Float {
			return min(
				1.0f,
				max(
					0.0f,
					exp(value * 3.2894 - 0.2).toFloat() * 0.045529f
				)
			)
		}
	}
}
