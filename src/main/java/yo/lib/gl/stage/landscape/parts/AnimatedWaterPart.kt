/*
 * Builds an AnimatedWater display object when the part is attached and keeps its colors in step
 * with weather, light and sky. Attaching creates the water, lets subclasses fill it through
 * doInitWater, adds it to the container, runs update and subscribes to sky changes; detaching
 * reverses this. Each update runs the subclass wave-sheet hook, places the moon wave sheet under
 * the sun or moon, and relights the waves, the color sheet and the reflection. The relighting uses
 * temperature, wind, fog and the front and back distances from setDistanceRange. Below -2 degrees
 * the waves are hidden and the water color leans toward ICE_COLOR.
 */
package yo.lib.gl.stage.landscape.parts

import util.Check
import sky.SkyModelDelta
import app.weather.landscape.WeatherStage
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.SharedColorTransform
import yo.lib.gl.effects.water.animated.AnimatedWater
import yo.lib.gl.effects.water.animated.WaveSheet
import yo.lib.gl.effects.water.animated.WindToWaterColorInterpolatorForSea
import gradients.ColorInterpolator
import landscape2.ChangeFlags as LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import math.FloatUtils

open class AnimatedWaterPart @JvmOverloads constructor(name: String? = null, type: String? = null) : LandscapePart(name, type) {
    private var frontDistance = 0f
    private var backDistance = 0f
    lateinit var water: AnimatedWater
        protected set
    /**
     * Midpoint of the distance range; for example, front 10 and back 30 give 10 + 20 / 2 = 20.
     */
    private val distanceAverage: Float
        get() = frontDistance + (backDistance - frontDistance) / 2
    @JvmField
    protected var toShowMoonWaves = true
    /**
     * While this is NaN, the reflection is lit at the average distance instead.
     */
    private var reflectionDistance = Float.NaN
    private val tempPoint = MutablePoint()

    open protected fun doInitWater() {
    }

    override fun doDispose() {
    }

    override fun doDetach() {
        container.removeChild(water)
        water.dispose()
        view.skyRenderer.eventDispatcher.remove(onSkyChange)
    }

    private fun update() {
        doUpdateWaveSheet()
        updateMoonWaveSheet()
        updateLight()
    }

    private fun updateLight() {
        val temperature = context.getWeather().temperature.value
        val wind = context.getWindSpeed()
        val distance = distanceAverage
        updateWavesLight(distance, temperature)
        updateSheetLight(temperature, wind)
        updateReflectionLight(distance, temperature, wind)
    }

    private fun updateReflectionLight(distance: Float, temperature: Float, wind: Float) {
        val distance = if (reflectionDistance.isNaN()) distance else reflectionDistance
        var lightness: Float
        if (!temperature.isNaN() && temperature < -2) {
            // Both output ends are 0.2, so the lightness is 0.2 for any temperature in this
            // branch.
            lightness = FloatUtils.map(temperature, -10f, -2f, 0.2f, 0.2f)
        } else {
            // Lightness falls as the absolute wind speed goes from 4 to 10, mapped onto 1 down to
            // 0; wind 7 sits at the midpoint and gives 0.5.
            lightness = FloatUtils.map(Math.abs(wind), 4f, 10f, 1f, 0f)
        }
        val ct = SharedColorTransform.obtain().values
        context.findColorTransform(ct, distance)
        rs.lib.mp.color.ColorTransform.applyBrightness(ct, lightness)
        DisplayUtil.applyColorTransform(water.reflection, ct)
    }

    private fun updateSheetLight(temperature: Float, wind: Float) {
        // Share of ice color in the water, grows as the temperature falls from -2 to -10
        var k = 0f
        val temperatureKoef = temperature
        if (!temperatureKoef.isNaN() && temperatureKoef < -2) {
            // The temperature is clamped to [-10, -2]; for example, -6 gives 1 - (4 / 8) = 0.5,
            // and -10 or colder gives 1.
            k = 1 - (max(-10f, min(-2f, temperatureKoef)) - -10f) / (-2 - -10)
        }
        // The base color depends only on absolute wind speed, so wind blowing either way gives the
        // same color.
        val colorForTemperatureAndWind = windToWaterColorInterpolator.get(Math.abs(wind)) as Int
        val waterColor = if (k == 0f) colorForTemperatureAndWind else rs.lib.mp.color.ColorUtil.mix(colorForTemperatureAndWind, ICE_COLOR, k)
        // Multiplying by the sky color makes the water follow the sky's light level.
        var color = rs.lib.mp.color.ColorUtil.multiply(waterColor, context.skyColors.getColor())
        var fogColor = context.fog.color
        // While flashing, both the water color and the fog color are mixed toward ICE_COLOR by the
        // flash intensity.
        if (context.waterColors.isFlashing()) {
            val igColor = context.waterColors.getFlashIntensity()
            color = rs.lib.mp.color.ColorUtil.mix(color, ICE_COLOR, igColor)
            fogColor = rs.lib.mp.color.ColorUtil.mix(fogColor, ICE_COLOR, igColor)
        }
        // Fog is sampled at both ends of the range. Vertices 0 and 1 take the back color and
        // vertices 2 and 3 the front color, so the sheet shades from one end to the other.
        val frontColor = rs.lib.mp.color.ColorUtil.mix(color, fogColor, context.fog.computeFogAmount(frontDistance))
        val backColor = rs.lib.mp.color.ColorUtil.mix(color, fogColor, context.fog.computeFogAmount(backDistance))
        water.colorSheet.setVertexColor(0, backColor)
        water.colorSheet.setVertexColor(1, backColor)
        water.colorSheet.setVertexColor(2, frontColor)
        water.colorSheet.setVertexColor(3, frontColor)
    }

    private var windToWaterColorInterpolator: ColorInterpolator = WindToWaterColorInterpolatorForSea()
    protected open fun doUpdateWaveSheet() {
    }

    private fun updateWavesLight(distance: Float, temperature: Float) {
        val waveSheet = water.waveSheet ?: return
        // Overcast skies pick the "ground" color group, and every other cloud value picks "snow".
        val group = if (context.getWeather().sky.clouds.value == "overcast") "ground" else "snow"
        context.findColorTransform(waveSheet.ctVector, distance, group)
        // Waves are hidden below -2 degrees; a NaN temperature keeps them shown.
        val visible = temperature.isNaN() || temperature >= -2
        waveSheet.isVisible = visible
        if (!visible) return
        // This is only reached while the sheet is visible, so a sheet hidden by cold is refreshed
        // on the first update after it shows again.
        waveSheet.ctVectorUpdated()
    }

    private fun updateMoonWaveSheet() {
        val moonWaveSheet = water.moonWaveSheet ?: return
        val skyRenderer = view.skyRenderer
        // The sun is tracked while it is above the horizon, and the moon otherwise.
        if (context.getAstro().getSunMoonState().sun.elevation > 0) {
            skyRenderer.getScaledSunPosition(tempPoint)
        } else {
            skyRenderer.getScaledMoonPosition(tempPoint)
        }
        // The position is made global to query occlusion, with the radius taken from sunSize for
        // both bodies.
        stage.localToGlobal(tempPoint, tempPoint)
        val bodySize = stage.scaleX * (skyRenderer.sunSize / 2)
        // A factor of 0 hides the sheet and skips the rest.
        if (view.computeOcclusionFactor(tempPoint.x, tempPoint.y, bodySize) == 0f) {
            moonWaveSheet.isVisible = false
            return
        }
        // The point is brought back into water-local space so that x lines up with the water.
        water.globalToLocal(tempPoint, tempPoint)
        val x = tempPoint.x
        // Here -2 exactly hides the sheet, while the wave sheet stays visible at -2. A NaN
        // temperature fails the comparison and stays visible.
        var visible = !(context.getWeather().temperature.value <= -2f)
        val clouds = context.getWeather().sky.clouds.value
        // Mostly cloudy or overcast skies also hide the glint.
        if (Check.isEqual(clouds, "mostlyCloudy") || Check.isEqual(clouds, "overcast")) {
            visible = false
        }
        moonWaveSheet.isVisible = visible
        if (!visible) return
        moonWaveSheet.x = x
        doUpdateMoonWaveSheet(moonWaveSheet)
        ColorTransform.tint(moonWaveSheet.ctVector, ICE_COLOR, 0f)
        moonWaveSheet.ctVectorUpdated()
    }

    protected open fun doUpdateMoonWaveSheet(msheet: WaveSheet) {
    }

    private val onSkyChange = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            // The event must be a DeltaEvent carrying a SkyModelDelta; only a delta marked as
            // changed triggers an update.
            val delta = (e as DeltaEvent).value as SkyModelDelta
            if (delta.changed) {
                update()
            }
        }
    }

    /**
     * doInitWater runs before addChild and update, so subclasses must set up their sheets there,
     * before update reads them.
     */
    override fun doAttach() {
        water = AnimatedWater()
        water.name = "water_mc"
        doInitWater()
        container.addChild(water)
        update()
        water.setContentPlay(isPlay())
        view.skyRenderer.eventDispatcher.add(onSkyChange)
    }

    override fun doStart() {
    }

    /**
     * Context changes to weather or light, or a change of everything, rerun the full update.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.allChanged || delta.weatherChanged || delta.lightChanged) {
            update()
        }
    }

    override fun doPlay(play: Boolean) {
        this.water.setContentPlay(play)
    }

    /**
     * Only "waterSwitchVisible" is handled; it flips the water's visibility and reports true.
     * Every other name returns false.
     */
    override fun doSpecialEvent(name: String): Boolean {
        if (Check.isEqual(name, "waterSwitchVisible")) {
            water.isVisible = !water.isVisible
            return true
        }
        return false
    }

    /**
     * Uses the same rule as updateWavesLight: only a known temperature below -2 counts as no-wave,
     * and NaN does not.
     */
    protected fun isNoWaveTemperature(): Boolean {
        val temperature = context.getWeather().temperature.value
        val noWaves = !temperature.isNaN() && temperature < -2
        return noWaves
    }

    /**
     * Nothing is recomputed here; the new range takes effect on the next update, so call this
     * before attach or before a change that triggers one.
     */
    fun setDistanceRange(frontDistance: Float, backDistance: Float) {
        this.frontDistance = frontDistance
        this.backDistance = backDistance
    }

    fun setReflectionDistance(reflectionDistance: Float) {
        this.reflectionDistance = reflectionDistance
    }

    /**
     * Like the distance setters, the new interpolator is only used from the next update.
     */
    fun setWindToWaterColorInterpolator(i: ColorInterpolator) {
        windToWaterColorInterpolator = i
    }

    /**
     * Builds a sheet on the shared wave texture, copying the wave geometry and timing from s. The
     * new sheet is not added to any container here.
     */
    fun createMoonWaveSheetFromSource(s: WaveSheet): WaveSheet {
        val texture = WeatherStage.getInstance().textures.waveTextureTask.requireContainer()
        val msheet = WaveSheet(texture)
        msheet.name = "moonWaves_mc"
        msheet.waveIdentityScale = s.waveIdentityScale
        msheet.periodMs = s.periodMs
        msheet.waveShiftXDiameter = s.waveShiftXDiameter
        msheet.eyeY = s.eyeY
        msheet.focalLength = s.focalLength
        msheet.frontZ = s.frontZ
        msheet.backZ = s.backZ
        msheet.density = s.density
        return msheet
    }

    companion object {
        private const val ICE_COLOR = 0xffffff
    }
}
