/*
 * Makes an ocean object that sinks with a splash and a sound. Once added it builds its splash view
 * on a later stage pass; once on stage it creates its sound, stopped, and plays it when taken off
 * stage. SinkingAction drives each frame: it eases the vertical offset, switches to stage 1 after
 * a delay, then rocks and drops the vessel until it finishes.
 */
package ocean.sinking

import app.math.Interpolation
import app.sound.Sound
import app.sound.SoundFactory
import core.Clock
import app.ocean.OceanLife
import oceanlife.SplashView
import rs.lib.mp.pixi.MutablePoint
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class SinkingVessel(
    oceanLife: OceanLife,
    symbolName: String,
    info: Vessel.ObjectDefinition.Entry
) : OceanObject(oceanLife, symbolName, info) {

    init {
        isSinkable = true
    }

    /**
     * Before sinking starts, a stage change frees the anchor and loops the sound; the sound is
     * still null if the vessel has not reached the stage yet.
     */
    override fun setStage(stage: Int) {
        if (!isSinking) {
            isAnchored = false
            sound?.isLooping = true
        }
        super.setStage(stage)
    }

    /**
     * Assigned only inside the runLater callback, so reading it in doTick before that callback
     * runs throws UninitializedPropertyAccessException.
     */
    private lateinit var splash0: SplashView
    private var sound: Sound? = null


    override fun doAdded() {
        super.doAdded()
        context.stage.runLater {
            splash0 = SplashView(context.stage, this@SinkingVessel)
            this.addChild(splash0)
            splash0.setSize(200f)
            splash0.effect.setAlpha(1f)
            splash0.setIntensity(1f)
            splash0.effect.setAngleRange(0f, 45f)
            splash0.effect.setSpeed(0.7f)
        }
    }


    override fun doStageAdded() {
        super.doStageAdded()
        val soundManager = this.landscapeView.context?.soundManager
            ?: throw IllegalStateException("Required value was null.")

        val sound1 = SoundFactory.createSound(soundManager, "sound/yolib/ys_sinking.ogg")
        sound1.isMuted = false
        sound1.setPan(0.4f)
        sound1.stop()
        sound = sound1

    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        sound?.play()
    }


    override fun createAction(): Vessel.Action {
        return SinkingAction(this)
    }

    class SinkingAction(private val vessel: SinkingVessel) : Vessel.Action(vessel) {

        override fun doStart() {
            super.doStart()
            this.startY = vessel.startY
        }

        private var elapsed = 0f
        private var startY = 1f

        override fun doTick(dt: Long) {
            elapsed += dt * 0.001f

            val t = Clock.now()
            // The height divided by scale sizes every vertical offset below.
            val actorHeightScaled = actor.height / actor.scale

            vessel.splash0.setProgress(elapsed)

            // start magic: where actor placed at time t
            updateMotion(dt, t, actorHeightScaled)
            // If ease returns 0.5, (1 − 0.5)² adds a quarter of actorHeightScaled to y this tick.
            val progress = Interpolation.ease(elapsed / 3f)
            actor.content.y += {
                val x = (1f - progress)
                x.pow(2f)
            }() * actorHeightScaled

            if (vessel.isSinking) {
                applySinkMotion(t, actorHeightScaled)
            } else if (elapsed > startY * 0.5f) {
                vessel.setStage(1)
            }
            if (vessel.isBubbling) {
                // Screen position divided by viewport size, e.g. x 400 on an 800-wide viewport
                // gives 0.5.
                val p = MutablePoint(actor.screenX, actor.screenY)
                p.x = p.x / vessel.landscape.ocean.viewport.width.toFloat()
                p.y = p.y / vessel.landscape.ocean.viewport.height.toFloat()
                emitter.emit(vessel.landscape.ocean, p, bubbleScale)
            }
        }

        override fun applySinkMotion(t: Long, actorHeightScaled: Float) {
            val sound = this.vessel.sound
            // Progress comes from the sound's volume while it plays, otherwise from seconds since
            // startTime, and the splash starts once it passes 0.8.
            val x: Float = if ((sound != null) && (sound.isPlaying == true)) {
                checkNotNull(this.vessel.sound).volume
            } else {
                (t - this.vessel.startTime) * 0.001f
            }
            if (x > 0.8f) {
                if (!this.vessel.splash0.isRunning) {
                    this.vessel.splash0.start()
                }
            }
            // Finishes once x passes 3; between 1.5 and 3, tSec is clamped to 1, so time stays 1
            // and vx drops to 0.
            var tSec = x / 1.5f
            if (tSec > 2f) {
                // finish sinking
                finish()
                return
            }
            tSec = min(tSec, 1f)
            val time = sqrt(tSec)
            val x1 = time
            var x2 = x1 * 15.707963267948966 / 2.0
            var x3 = 4.0
            var angleDelta = (cos(x2) * 15.707963267948966 * x1 / x3) + sin(x2)
            // At x 0.6, tSec 0.4 and time about 0.632 give y2 about −0.70.
            val y2 = sin(3.1415927f * time * 2.5f) * tSec * 1.8f
            actor.content.y += y2 * actorHeightScaled
            actor.content.rotation += angleDelta.toFloat() * 0.5f * time
            // Forward speed falls linearly, e.g. 0.6 × speed at tSec 0.4.
            actor.vx = this.vessel.speed * (1f - tSec)

        }


    }

    companion object
}
