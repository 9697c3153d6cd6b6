/*
 * Wraps a bulb bitmap that pulses its blue tint on every ticker tick while it is enabled. The
 * constructor subscribes to the ticker straight away, because enabled starts as true. setEnabled
 * adds or removes the tick listener, shows or hides the bulb, and then runs one tick by hand so
 * the tint updates at once.
 */
package app.badges

import core.Clock
import timing.Ticker
import app.weather.landscape.WeatherStage
import kotlin.math.abs
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureBitmap

class IdeaBulbBadge(private val ticker: Ticker)  {
	
	val bulb: TextureBitmap
	private var state = STATE_NORMAL
	private var enabled = true

    private val colorListener = object: EventListener<Event> {
        fun handleTick(e: Event?) {
            if (state == STATE_ANIMATING) {
                // The pulse repeats every 2000 ms. When progress is 0 the alpha is 0.55, when it
                // is 0.5 the alpha drops to 0.2, and it then rises back to 0.55.
                val progress = (Clock.currentTimeMillis() % 2000).toFloat() / 2000
                val alpha = (0.2f + 0.7f * abs(progress - 0.5)).toFloat()
                val colorTransform = bulb.requestColorTransform()
                ColorTransform.tint(colorTransform, 0x1577C3, alpha)
                bulb.applyColorTransform()
            }
        }
        override fun onEvent(e: Event) {
            handleTick(e)
        }
    }

	init {
        val assets = WeatherStage.getInstance()
        val atlas = checkNotNull(assets.uiAtlas)
        bulb = TextureBitmap(atlas.getRegion("idea-bulb"))
        bulb.colorLight = 0x1577C3
        state = STATE_ANIMATING
        if (enabled) {
            startAnimation()
        }
    }
	
	private fun startAnimation() {
        ticker.onTick.add(colorListener)
	}
	
	private fun stopAnimation() {
        ticker.onTick.remove(colorListener)
	}
	
	fun setEnabled(value: Boolean) {
		// Returning early on an unchanged value keeps the listener from being added to the ticker
		// twice.
		if (enabled == value) return
		enabled = value
		if (enabled) {
			startAnimation()
		}
		else {
			stopAnimation()
		}
		bulb.isVisible = enabled
        colorListener.handleTick(null)
	}

	companion object {
		private const val STATE_NORMAL = 1
		private const val STATE_ANIMATING = 2
	}
	
}
