/*
 * Shows rain in the landscape by driving a particle sheet and a rain sound from the context's
 * weather, wind, sky color and play state. The sheet is created the first time content becomes
 * visible. After that, weather or full context deltas rerun updateRain, which sets the sheet's
 * visibility, wind, density, sound and alpha. Light deltas only recompute alpha. The sound is
 * unpaused only while content plays and an intensity is set.
 */
package app.precip

import app.bridge.ErrorReporter
import log.Log2
import app.sound.SoundInstance
import app.sound.SoundPool2
import app.tutorial.factory.GuideFactory
import app.weather.landscape.WeatherStage
import kotlin.math.max
import kotlin.math.min
import landscape2.ChangeFlags
import landscape2.LandscapeContext
import rs.lib.mp.color.ColorUtil as ColorMath
import rs.lib.mp.event.DeltaEvent
import yo.lib.mp.gl.landscape.core.LandscapeDisplayObject
import yo.lib.mp.model.weather.PrecipitationStyles

/**
 * draws rain on the sky
 */
class RainBox(context: LandscapeContext) :
    LandscapeDisplayObject(context) {
    lateinit var sheet: ParticleSheet
    private var sound: SoundInstance? = null
    /**
     * Last intensity passed to updateSound; null means no rain and keeps the sound paused.
     */
    private var intensity: String? = null
    /**
     * Maps sky brightness to a base rain alpha.
     */
    private val alphaMap = RainAlphaMap()

    init {
        name = "rainBox"
    }

    override fun onContextDelta(e: DeltaEvent) {
        var delta = e.value as ChangeFlags
        if (delta.allChanged || delta.weatherChanged) {
            updateRain()
        }
        // Light-only changes are ignored until the sheet exists.
        if (!::sheet.isInitialized) return
        if (delta.lightChanged) {
            if (sheet.isVisible()) updateAlpha()
        }
    }

    private fun updateRain() {
        val precipitation = getLandscapeContext().momentModel.weather.sky.precipitation
        val isRain = precipitation.isRain()
        // Visibility is set before the early return, so the sheet hides as soon as precipitation
        // stops being rain.
        sheet.setVisible(isRain)
        if (!isRain) {
            updateSound(null)
            return
        }
        val intensity = precipitation.intensity
        val density = precipitation.resolveDensity()
        var windSpeed = getLandscapeContext().getWindSpeed()
        // Unknown wind falls back to 5, the same value a newly created sheet starts with.
        if (windSpeed.isNaN()) {
            Log2.i("RainBox.findRainAngle(), wind speed is unknown.")
            windSpeed = 5f
        }
        sheet.wind = windSpeed
        // setDensity drops the geometry only when the value actually changes.
        sheet.setDensity(density)
        updateSound(intensity)
        updateAlpha()
    }

    private fun updateSound(e: String?) {
        // Only a change of intensity touches the sound, so repeated weather deltas don't restart
        // it.
        if (intensity == e) return
        intensity = e
        if (e == null) {
            updateSoundState()
            return
        }
        var t = sound
        // One sound instance is made on the first rain and reused for later intensity changes.
        if (t == null) {
            t = SoundPool2.createInstance(getLandscapeContext().soundManager, "yolib/rain_universal1.ogg")
            t.setPath("rain@" + getStage()?.name)
            sound = t
        }
        val volumeLightCorrection: Float
        // Volume by intensity: "light" gives 0.3, "regular" 0.6, anything else 1.0. The clamp
        // keeps it within 0 to 1.
        if ("light" == e) {
            volumeLightCorrection = 0.3f
        } else {
            volumeLightCorrection = 1.0f
        }
        var volume = (if ("regular" == e) 0.6f else volumeLightCorrection) * 1.0f
        volume = min(1f, max(0f, volume))
        t.setVolume(volume)
        t.setPan(0f)
        t.setLoops(-1)
        t.start()
        // Started but held paused when content isn't playing.
        t.setPaused(!isContentPlay())

        updateSoundState()
    }

    private fun updateSoundState() {
        // The sound is unpaused only when content plays and rain is present.
        val soundPlay = isContentPlay() && intensity != null
        val t = sound
        if (t != null) {
            t.setPaused(!soundPlay)
        }
    }

    override fun doContentPlay(play: Boolean) {
        sheet.isPlay = play
        updateSoundState()
    }

    override fun doContentVisible(visible: Boolean) {
        // Hiding only stops particle generation; the sheet and its buffers stay.
        if (!visible) {
            if (::sheet.isInitialized) {
                sheet.setEnabled(false)
            }
            return
        }
        if (!::sheet.isInitialized) {
            // Built once, from the rain texture, on the first visible content. It starts hidden
            // with wind 5 until updateRain applies the weather.
            sheet = GuideFactory
                .createBoxGuide(WeatherStage.getInstance().textures.rainTextureTask.requireContainer())
            addChild(sheet)
            sheet.setVisible(false)
            sheet.setEnabled(isContentVisible())
            sheet.wind = 5f
            sheet.isPlay = isContentPlay()
        }
        updateRain()
        sheet.setEnabled(true)
    }

    override fun doDispose() {
        if (sound != null) sound!!.onDispose()
        if (::sheet.isInitialized) {
            if (!sheet.isDisposed()) sheet.dispose()
        }
        super.doDispose()
    }

    /**
     * setSize turns the box into a square with the box's diagonal as its side, so 300 by 400 gives
     * 500. The rotated sheet, centered here, therefore still covers the box.
     */
    override fun doLayout() {
        // we need larger so rain lines can be generated outside sight and drawn correctly
        // there, because to the direction and density of rain drops are dependent on the
        // size of the surface.
        sheet.setSize(width.toInt(), height.toInt())
        // put the sheet into the middle
        sheet.x = width / 2
        sheet.y = height / 2
    }

    private fun updateAlpha() {
        val f = alphaMap.get(ColorMath.brightness(getLandscapeContext().skyColors.getColor())) as Float
        val alpha = f
        val intensity = getLandscapeContext().momentModel.weather.sky.precipitation.intensity
        // Without an intensity no style applies, so the sheet keeps its previous alpha.
        if (intensity == null) {
            Log2.i("RainBox, intensity = null, skipped")
            return
        }
        val rainStyleMap = PrecipitationStyles.RAIN
        var rainStyle = rainStyleMap[intensity]
        // An unknown intensity is reported and drawn with the "regular" style instead.
        if (rainStyle == null) {
            ErrorReporter.putString("intensity", intensity)
            ErrorReporter.report(IllegalStateException("Unexpected rain intensity"))
            rainStyle = rainStyleMap["regular"]
            if (rainStyle == null) throw IllegalStateException("Required value was null.")
        }
        // Final alpha is the brightness-based value times the style's alpha.
        sheet.setAlpha(alpha * rainStyle.alpha)
    }

    companion object
}
