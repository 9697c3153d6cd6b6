/*
 * Provides engine and horn sound for locomotive subclasses, which supply the sound paths and
 * volumes. Each tick, the looping engine sound is panned from the train's screen position, and its
 * volume is scaled by speed and faded near the land edges. When the locomotive joins the stage,
 * there is a one-in-five chance it schedules a single horn blast at the land's midpoint. That
 * blast fires during tick() once the train crosses the midpoint in its direction of travel.
 * Tapping the locomotive also sounds the horn.
 */
package yo.lib.gl.town.train

import app.sound.SoundInstance
import app.sound.SoundPool2

import math.FloatUtils

import kotlin.random.Random

import rs.lib.mp.pixi.DisplayObject

import yo.lib.mp.gl.landscape.core.LandscapeView

abstract class Locomotive(train: Train, landscapeView: LandscapeView, dob: DisplayObject)
    : Van(train, landscapeView, dob) {

    protected abstract val maxEngineVolume: Float
    protected abstract val engineSoundPath: String
    protected abstract val hornSoundPath: String
    protected abstract val hornVolume: Float

    // Horn is sounded once the train passes this x, NaN when not planned
    private var soundHornX = Float.NaN
    /**
     * Created on first use, which happens in setPlay() or tick(), and released in doDispose().
     */
    private val engineSoundLoop: SoundInstance by lazy {
        val inst = SoundPool2.createInstance(landscapeView.context.soundManager, engineSoundPath)
        inst.setVolume(maxEngineVolume)
        inst
    }

    private fun computeSpeedVolumeFactor(): Float {
        val vs = landscapeView.vectorScale
        // Maps speeds from 0 to 0.2 × vectorScale onto a factor of 0 to 1.
        return FloatUtils.interpolate(train.vx, 0f, vs * 0.2f, 0f, 1f)
    }

    private fun updateEngineSound(): Float {
        // Screen position becomes a pan from -1 (left edge) to 1 (right edge). For example,
        // screenX at three quarters of landWidth gives 0.5, and positions off screen are clamped.
        var s = (train.screenX / landscapeView.landWidth).toFloat() * 2 - 1
        engineSoundLoop.setPan(1f.coerceAtMost((-1f).coerceAtLeast(s)))

        val volumeFactor = computeSpeedVolumeFactor()
        val maxVolume = maxEngineVolume * volumeFactor
        val x = train.x
        // The volume rises over soundFadeDistance before x = 0 and falls over the same distance
        // past landWidth.
        var v = FloatUtils.interpolate(x, 0 - train.soundFadeDistance, 0f, 0f, maxVolume)
        v = FloatUtils.interpolate(x, landscapeView.landWidth.toFloat(), landscapeView.landWidth + train.soundFadeDistance, v, 0f)
        engineSoundLoop.setVolume(v)

        return x
    }

    private fun startHornSound() {
        train.startSound(hornSoundPath, hornVolume)
    }

    override fun isPlay(): Boolean {
        return super.isPlay()
    }

    override fun setPlay(value: Boolean) {
        super.setPlay(value)

        // The volume is set before unpausing, so the loop resumes at the level for the current
        // position.
        if(value) updateEngineSound()
        engineSoundLoop.setPaused(!value)

        if(value) engineSoundLoop.start()
    }

    override fun doStageAddedBeforeLight() {
        super.doStageAddedBeforeLight()
        // 20% chance of a horn at the middle of the land.
        if(Random.nextFloat() < 0.2) soundHornX = landscapeView.landWidth / 2f
    }

    protected override fun doDispose() {
        super.doDispose()
        engineSoundLoop.onDispose()
    }

    protected override fun doTapDown() {
        startHornSound()
    }

    override fun tick(deltaTime: Long) {
        val train = train
        val x = updateEngineSound()
        if(!soundHornX.isNaN()) {
            // The product is positive only after the train passes the mark in its direction of
            // travel. For example, with sign 1, x 510 and mark 500, it gives 10. Resetting the
            // mark to NaN makes the horn sound once.
            if((x - soundHornX) * train.directionSign > 0) {
                soundHornX = Float.NaN
                startHornSound()
            }
        }
        super.tick(deltaTime)
    }
}
