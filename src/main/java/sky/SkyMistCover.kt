/*
 * Gives the mist color and alpha over sky height from a two-point gradient. The points are filled
 * lazily from the landscape fog color at distances 2000 and 7000, placed at positions 0 and 255.
 * The listener is registered at construction and removed by dispose. An air or full landscape
 * change calls reset, which clears the cached points and invalidates the sky gradient, so the next
 * read refills them.
 */
package sky

import log.Log2
import gradient.GradientControlPoint
import gradient.GradientUtils
import landscape2.ChangeFlags
import rs.lib.mp.color.ColorAlpha as AlphaColor
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener

class SkyMistCover(private val skyModel: SkyModel) {
	private var initialized: Boolean = false
	private val isEnabled: Boolean 
		get() = true

	private val mTempColor = AlphaColor()

	private val mDeltaListener = LandscapeContextListener()

	private fun getAlphaColorForRatio(ratio: Float, out: AlphaColor?): AlphaColor? {
		val colors = getAlphaGradientPoints()
		if (colors == null) return null
		var result: AlphaColor? = GradientUtils.computeColor(colors, ratio, out)
		if (result == null) {
			Log2.i("SkyMistCover.getAlphaColorForRatio(), alpha-gradient point not found, ratio=$ratio, gradient array...\n$colors")
			// If no gradient point is found, the result falls back to white with zero alpha, which
			// is fully clear.
			result = AlphaColor(0x00ffffff, 0f)
		}
		return result
	}

	fun dispose() {
		skyModel.landscape.changeEvent.remove(mDeltaListener)
	}

	fun getAlphaColorForHeight(h: Float, out: AlphaColor?): AlphaColor {
		// This is the non-null form of findAlphaColorForHeight and throws when the gradient is
		// unavailable.
		return findAlphaColorForHeight(h, out) ?: throw IllegalStateException("Required value was null.")
	}

	fun findAlphaColorForHeight(h: Float, out: AlphaColor?): AlphaColor? {
		val height = skyModel.getHeight()
		var y = h
		if (y < 0) {
			y = 0f
		} else if (y > height) {
			y = height
		}
		// Height is clamped to [0, model height] and mapped to 0..255. For example, a height of
		// 1000 and h = 250 give a ratio of 63.75, while h = -5 gives 0.
		val ratio = y / height * 255
		return getAlphaColorForRatio(ratio, out)
	}

	fun getAlphaGradientPoints(): ArrayList<GradientControlPoint>? {
		if (!this.isEnabled) {
			return null
		}

		// The fog is sampled only once per reset, and later calls reuse the stored points.
		if (!this.initialized) {
			this.initialized = true
			val alphaGradient = this.gradientPoints
			val temp = this.mTempColor
			val modelInfo = skyModel.landscape.fog
			modelInfo.fillFogColor(2000f, temp)

			// The gradient is assumed to hold exactly two points, both created in init.
			var point = alphaGradient[0]
			point.setColor(temp.color)
			point.setPosition(0f)
			point.setAlpha(temp.alpha)

			modelInfo.fillFogColor(7000f, temp)
			point = alphaGradient[1]
			point.setColor(temp.color)
			point.setPosition(255f)
			point.setAlpha(temp.alpha)
		}

		return this.gradientPoints
	}

	/**
	 * This initializer runs before the init block below, because Kotlin runs property initializers
	 * and init blocks in declaration order.
	 */
	private val gradientPoints = ArrayList<GradientControlPoint>()

	init {
		skyModel.landscape.changeEvent.add(this.mDeltaListener)

		var gradient = ArrayList<GradientControlPoint>()
		// These white points are placeholders and are overwritten on the first
		// getAlphaGradientPoints call.
		gradient.add(GradientControlPoint(0xffffff, 0f, 0f))
		gradient.add(GradientControlPoint(0xffffff, 0xff.toFloat(), 0f))
		this.gradientPoints.addAll(gradient)
	}

	fun reset() {
		this.initialized = false
		this.skyModel.invalidateGradient()
	}

	private inner class LandscapeContextListener : EventListener<DeltaEvent> {
		override fun onEvent(event: DeltaEvent) {
			onLandscapeDelta(event)
		}

		fun onLandscapeDelta(event: DeltaEvent?) {
			// The event value is expected to be ChangeFlags, and the casts throw otherwise.
			var delta = event!!.value as ChangeFlags?
			if (delta!!.allChanged || delta.airChanged) {
				this@SkyMistCover.reset()
			}
		}
	}
}
