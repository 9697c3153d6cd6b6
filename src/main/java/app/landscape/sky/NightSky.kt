/*
 * Draws the night sky layer: a star field made from the star texture, with a StarSky layer for
 * shooting stars on top. Visibility is recomputed from the sky model on night or light changes and
 * whenever the content turns visible. The star field's alpha combines a light factor from the
 * sun's elevation with the sky gradient alpha at the layer height. Deltas that arrive while the
 * content is hidden are dropped, which is why turning visible recomputes.
 */
package app.landscape.sky

import app.weather.landscape.WeatherStage
import rs.lib.mp.color.ColorAlpha as ColorTransform
import rs.lib.mp.event.DeltaEvent
import skyview.Sky
import skyview.SkyLayer
import sky.SkyModelDelta
import stars.StarFieldFactory

class NightSky(sky: Sky) : SkyLayer(sky) {
    private val sunMoonView: StarBase = StarFieldFactory.create(WeatherStage.getInstance().textures.starTextureTask.requireContainer())
    private var lightLevel = 1f
    private val tint = ColorTransform()
    var starSky: StarSky
        private set

    // 0 when the sun is at 1 degree or higher, 1 at -15 degrees or lower, linear in between
    private fun computeLightFactor(): Float {
        val sunMoonModel = getSkyModel().momentModel.astro.sunMoonState
        val sunAltitude = sunMoonModel.sun.elevation.toFloat()
        // For example, an elevation of -7 degrees gives (1 + 7) / 16 = 0.5.
        return if (sunAltitude >= 1f) 0f
        else if (sunAltitude <= -15f) 1f
        else 1 * (1f - sunAltitude) / 16f
    }

    init {
        // The star field starts hidden until updateVisibility decides.
        sunMoonView.isVisible = false
        sunMoonView.isEnabled = isContentVisible
        sunMoonView.setPlay(isContentPlay)
        addChild(sunMoonView)
        starSky = StarSky(sky)
        addChild(starSky)
    }

    private fun updateVisibility() {
        val night = getSkyModel().isNight
        val notNight = !night
        // When the model reports night, the star field is hidden and the method returns before the
        // light level or starSky are touched.
        if (night) {
            sunMoonView.isVisible = notNight
            return
        }
        refreshLightLevel()
        // A light factor above 0 shows both the star field and the shooting stars. At exactly 0
        // both are hidden and the alpha is left as it was.
        val visible = lightLevel > 0f
        sunMoonView.isVisible = visible
        starSky.isVisible = visible
        if (!visible) return
        updateLight()
    }

    private fun refreshLightLevel() {
        lightLevel = computeLightFactor()
    }

    private fun updateLight() {
        val height = height
        // Height is NaN until the layer has been laid out, so no alpha can be derived yet.
        if (height.isNaN()) return
        val c = getSkyModel().gradientCache2.getAlphaColorForHeight(height, tint)
        // For example, a light factor of 0.5 with a gradient alpha of 0.2 gives an alpha of 0.4.
        sunMoonView.alpha = lightLevel * (1f - c.alpha)
    }

    override fun doContentPlay(play: Boolean) {
        sunMoonView.setPlay(play)
        starSky.setContentPlay(play)
    }

    override fun doContentVisible(visible: Boolean) {
        if (isDisposed) return
        sunMoonView.isEnabled = visible
        starSky.setContentVisible(visible)
        if (visible) {
            // Recomputes on becoming visible because onDelta ignored every change while hidden.
            updateVisibility()
        }
    }

    override fun doDispose() {
        super.doDispose()
        // The check keeps a star field that was already disposed from being disposed again.
        if (!sunMoonView.isDisposed) sunMoonView.dispose()
    }

    override fun doLayout() {
        updateLayout()
        sunMoonView.y = height
        sunMoonView.setSize(width.toInt(), height.toInt())
    }

    override fun onDelta(e: DeltaEvent) {
        if (!isContentVisible) return
        val delta = e.value as SkyModelDelta
        if (delta.allChanged || delta.nightChanged) updateVisibility()
        // A change of light may also bring the stars in or out: an overcast day and a clear night
        // both count as not night, so a move from one to the other changes no night flag.
        else if (delta.landscapeDelta?.lightChanged == true) updateVisibility()
    }

    companion object {
    }
}
