/*
 * Animates the sea water and runs a looping wave sound. doInit creates the loop at low volume.
 * doInitWater sizes the water to the scaled bounds and configures the main wave sheet and, when
 * moon waves are shown, a moon sheet derived from it. The wave update hooks map wind speed to
 * amplitude and re-check the sound loop. The loop plays only while the landscape plays and it is
 * not too cold.
 */
package seaside

import app.sound.SoundInstance
import app.sound.SoundPool2
import app.weather.landscape.WeatherStage
import math.FloatUtils
import rs.lib.mp.pixi.Rect2
import yo.lib.gl.effects.water.animated.WaveSheet
import yo.lib.gl.stage.landscape.parts.AnimatedWaterPart
import kotlin.math.pow

class WavesPart : AnimatedWaterPart("waterPart_mc", "beacon_mc") {
    private lateinit var soundLoop: SoundInstance

    /**
     * The loop is paused at -2 degrees or below; a NaN temperature is treated as unknown and lets
     * it play.
     */
    private fun updateSoundLoop() {
        val degrees = context.getWeather().temperature.value
        val play = isPlay() && (degrees.isNaN() || degrees > -2)
        soundLoop.setPaused(!play)
    }

    /**
     * The loop is started and matched to the play state, then updateSoundLoop also applies the
     * temperature rule.
     */
    override fun doAttach() {
        super.doAttach()
        soundLoop.start()
        soundLoop.setPaused(!isPlay())
        updateSoundLoop()
    }

    override fun doDispose() {
        soundLoop.onDispose()
    }

    override fun doInit() {
        super.doInit()
        soundLoop = SoundPool2.createInstance(soundManager, "yolib/waves_loop_1.ogg")
        soundLoop.setVolume(.1f)
    }

    override fun doInitWater() {
        val vs = vectorScale
        // Bounds are in design units scaled by vectorScale. For example, with vs 2 the x of 72
        // becomes 144 and the width of 890 becomes 1780.
        val bounds = Rect2(waterBounds.x * vs, waterBounds.y * vs, waterBounds.width * vs, waterBounds.height * vs)
        water.setBounds(bounds.x, bounds.y, bounds.width, bounds.height)
        val minDistance = 400f
        val maxDistance = 1500f
        setDistanceRange(minDistance, maxDistance)
        val sheet = WaveSheet(WeatherStage.getInstance().textures.waveTextureTask.requireContainer())
        sheet.name = "sea wave sheet"
        water.waveSheet = sheet
        sheet.waveIdentityScale = 6 * vs
        sheet.periodMs = 2000
        sheet.waveShiftXDiameter = 20f
        sheet.focalLength = 200f
        sheet.eyeY = 300f * vs
        sheet.x = 500 * vs
        sheet.setFrontScreenWidth(400 * vs)
        sheet.frontZ = minDistance
        // The back plane sits 200 past the far distance, giving 1700 for both sheets.
        sheet.backZ = maxDistance + 200
        if (toShowMoonWaves) {
            val msheet = createMoonWaveSheetFromSource(sheet)
            msheet.name = "sea Moon wave sheet"
            msheet.setFrontScreenWidth(20 * vs)
            msheet.backZ = maxDistance + 200
            water.moonWaveSheet = msheet
        }

    }

    override fun doPlay(play: Boolean) {
        super.doPlay(play)
        updateSoundLoop()
    }

    /**
     * Wind speed is squared and mapped from 0 to 400 (20 squared) onto an amplitude of .4 to .7,
     * so calm gives .4 and wind 20 reaches .7.
     */
    override fun doUpdateMoonWaveSheet(msheet: WaveSheet) {

        var time = context.getWindSpeed()
        val k = time.toFloat().toDouble().pow(2).toFloat()
        time = k
        val max = 20.0.pow(2f.toDouble()).toFloat()
        val min = 0f
        val amplitude = FloatUtils.mapRange(time, min, max, .4f, .7f)

        msheet.density = .0005f
        msheet.amplitude = amplitude
    }

    /**
     * Same squared-wind input range as the moon sheet, mapped onto .5 to 1 instead; it returns
     * early if no wave sheet was set.
     */
    override fun doUpdateWaveSheet() {
        val sheet = water.waveSheet ?: return
        var t = context.getWindSpeed()
        t *= t
        val force = FloatUtils.mapRange(t, 0f, 20.0.pow(2.0).toFloat(), .5f, 1f)

        sheet.density = .00004f
        sheet.amplitude = force
        updateSoundLoop()
    }

    companion object {
        private val waterBounds =
            Rect2(
                x = 72f,
                y = 10f,
                width = 890f,
                height = 79f
            )
    }
}
