/*
 * Animates a tappable ghost that fades in, bobs up and down, and fades out after its life timer
 * runs out. start() arms the timer and records the resting height. tick() then eases alpha toward
 * a target set by updateFade, counts the timer down, applies a tap's upward kick and the fall back
 * under gravity, and writes worldY. Once the fade-out reaches zero, finish() restores the resting
 * height, sets the FINISH state that makes tick() return early, and dispatches onFinish.
 */
package yo.lib.gl.effects.halloween

import math.IntMath
import rs.lib.mp.event.Signal
import random.MathUtil
import landscape2.ChangeFlags as LandscapeContextDelta
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.PI
import kotlin.math.sin

class Ghost(landscapeView: LandscapeView, dob: DisplayObject?, name: String?) : LandscapeActor(landscapeView, checkNotNull(dob)) {

    private val bodyOb: DisplayObject
    private val faceOb: DisplayObject

    private var state = IDLE
    /**
     * Time before ghost fades and destroyed.
     */
    @JvmField
    var lifeDelayMs = 5000f
    /**
     * Counts down in tick(). -1 marks an expired timer, and each tap adds 5000 ms.
     */
    private var lifeTimerMs = -1f
    private var targetAlpha = 1f
    /**
     * Alpha change per millisecond, so a full fade between 0 and 1 takes 5000 ms.
     */
    private val alphaSpeed = 0.0002f
    private var yPhase = 0f
    /**
     * Added once per tick rather than per millisecond, so one bob cycle lasts 100 ticks.
     */
    private val yPhaseSpeed = 0.01f
    /**
     * Resting worldY captured in start(). Bobbing and flight are offsets from it, and finish()
     * restores it.
     */
    private var baseY = 0f
    private var flyAltitude = 0f

    @JvmField
    var onFinish = Signal()

    /**
     * Depth at which tap sounds play at the base volume.
     */
    @JvmField
    var identityVolumeZ = Float.NaN

    private val colorTransform = ColorTransform.create()
    private val airColorTransform = ColorTransform.create()

    @JvmField
    var applyLightToBody = true
    @JvmField
    var applyLightToFace = false

    private fun finish() {
        worldY = baseY
        state = FINISH
        onFinish.dispatch(ActorEvent("ghost", this))
    }

    /**
     * True from start() until the life timer expires. While it is false, updateFade targets alpha
     * 0.
     */
    private var active = false

    private var bodyAlpha = 1f

    fun setBodyAlpha(bodyAlpha: Float) {
        this.bodyAlpha = bodyAlpha
        bodyOb.alpha = bodyAlpha
    }

    fun start() {
        active = true
        state = 1
        lifeTimerMs = lifeDelayMs
        baseY = worldY
        flyAltitude = 0f
        vy = 0f
        updateLight()
    }

    var tapSoundNames: Array<String> = arrayOf("man_laugh-01", "woman_laugh-01", "dog-08", "horse_neigh-01", "sheep1")

    /**
     * Pan follows horizontal screen position: x 0 gives -1, landWidth gives +1. Volume falls with
     * the square of depth relative to identityVolumeZ: at that depth it is 0.2, and at twice that
     * depth it is 0.05. Returns without sound when there is no pool, and throws if identityVolumeZ
     * is still NaN.
     */
    private fun makeTapSound() {
        val soundPool = landscapeView.context.getSoundPool() ?: return
        val soundName = MathUtil.randomElement(tapSoundNames)
        val x = screenX
        val pan = (x / landscapeView.landWidth * 2 - 1).toFloat()
        val volumeZ = identityVolumeZ
        if (volumeZ.isNaN()) {
            throw Error("identityVolumeZ is not defined")
        }
        val zz = volumeZ * volumeZ
        val dz = worldZ
        val volume = 0.2f * (zz / (dz * dz))
        soundPool.playSound("yolib/" + soundName, volume, pan)
    }

    private fun updateFade() {
        // Fully opaque against a dark sky and 0.7 otherwise, or 0 once inactive so that tick()
        // fades the ghost out.
        targetAlpha = if (landscapeView.context.skyColors.isDark()) 1f else 0.7f
        if (!active) {
            targetAlpha = 0f
        }
    }

    private fun updateLight() {
        val distance = distance
        val c = landscapeView.context
        val astroColorDistance = if (distance.isNaN()) worldZ / landscapeView.projector.pixelsPerMeter else distance
        c.findColorTransform(colorTransform, astroColorDistance)
        c.findColorTransform(airColorTransform, astroColorDistance, "light")
        bodyOb.setColorTransform(if (applyLightToBody) colorTransform else airColorTransform)
        bodyOb.alpha = bodyAlpha
        faceOb.setColorTransform(if (applyLightToFace) colorTransform else airColorTransform)
        faceOb.alpha = 1f
        updateFade()
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            val delta = (e as DeltaEvent).value as LandscapeContextDelta
            if (delta.allChanged || delta.lightChanged) {
                updateLight()
            }
        }
    }

    override fun doDispose() {
        landscapeView.context.changeEvent.remove(onLandscapeContextChange)
        tapListener.detach()
        super.doDispose()
    }

    override fun tick(millisecondsPassed: Long) {
        super.tick(millisecondsPassed)
        if (state == FINISH) return
        // Steps alpha toward targetAlpha. When a step reaches or passes the target, the step's
        // sign matches the side alpha ends on, and alpha is clamped. Example: alpha 0.95, target 1
        // and 300 ms give 1.01, which is clamped to 1.
        if (alpha != targetAlpha) {
            var d = alphaSpeed * millisecondsPassed
            if (targetAlpha < alpha) d = -d
            alpha += d
            val isRising = d > 0
            val isAboveTarget = alpha > targetAlpha
            if (isRising == isAboveTarget) {
                alpha = targetAlpha
                if (targetAlpha == 0f && !active) finish()
            }
        }
        if (state == FINISH) return
        val dt = millisecondsPassed.toFloat()
        lifeTimerMs -= dt
        // On expiry the ghost goes inactive. If it is already invisible it ends at once; otherwise
        // updateFade sets the target to 0 and the fade above ends it later.
        if (lifeTimerMs < 0) {
            lifeTimerMs = -1f
            active = false
            if (alpha == 0f) {
                finish()
                return
            } else {
                updateFade()
            }
        }

        val vectorScale = landscapeView.vectorScale
        // A tap makes vy negative, and gravity pulls it positive, so altitude rises and then falls
        // back to 0, where vy resets. With zScale and vectorScale 1, vy -0.15 reaches 0 after 7500
        // ms, peaking near 562 units.
        if (vy != 0f) {
            val g = zScale * 0.00002f * vectorScale
            vy += g * dt
            val dy = vy * dt
            flyAltitude = IntMath.max(0f, flyAltitude - dy)
            if (flyAltitude == 0f) {
                vy = 0f
            }
        }
        yPhase = (yPhase + yPhaseSpeed) % 1f
        // Smaller y is higher, so altitude and a bob of amplitude 10 × zScale × vectorScale are
        // subtracted from baseY.
        worldY = (baseY - (flyAltitude + sin(yPhase * PI * 2) * 10 * zScale * vectorScale)).toFloat()
    }

    fun wingsFlap() {
        vy = (-0.15 * zScale * landscapeView.vectorScale).toFloat()
        lifeTimerMs += 5000
    }

    private val handleTap = object : TapListener.Handler2() {
        override fun handle(e: PixiEvent?) {
            wingsFlap()
            makeTapSound()
        }
    }

    private val tapListener = TapListener()

    /**
     * Kotlin runs this after every property initializer above it, so the listeners and transforms
     * used here already exist. Throws if the container lacks a "body" or "face" child. Alpha
     * starts at 0 so the ghost fades in.
     */
    init {
        bodyOb = container.getChildByNameOrNull("body") as DisplayObject
        faceOb = container.getChildByNameOrNull("face") as DisplayObject
        this.name = name
        setInteractive(true)
        bodyOb.alpha = 0.6f
        landscapeView.context.changeEvent.add(onLandscapeContextChange)
        updateLight()
        alpha = 0f
        tapListener.attach(this, handleTap)
    }

    companion object {
        private const val IDLE = 0
        private const val FLOAT = 1
        private const val FINISH = 2
    }

}
