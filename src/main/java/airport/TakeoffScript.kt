/*
 * Drives a plane's takeoff across the landscape as a timer script. doStart places the actor
 * runLength, three seconds of travel at its speed, beyond the edge it enters from, and starts a
 * looping jet sound. Each timer tick moves it horizontally in the "running" state and, past
 * flyStart, in the "flying" state, where it turns and moves along its rotated heading until it
 * finishes past the far edge. Between left and right its speed grows, and the sound's pan and
 * volume follow its position.
 */
package airport

import app.bridge.BuildFlags
import app.sound.SoundInstance
import app.sound.SoundPool2
import random.MathUtil
import rs.lib.mp.event.Event
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class TakeoffScript(plane: Plane) : PlaneScript(plane) {
    companion object {
        /**
         * Added to |vx| per second of dt and scaled by vectorScale, but only while the plane is
         * between left and right.
         */
        private const val WARP_SPEED_PIX_PER_MS = 45.9375f
        private val LOOP_SOUND_VOLUME = 0.4f
        private val LOOP_SOUND_PATH = "yolib/jet1_loop.ogg"
        private val MIN_GRAVITY_ACCELERATION = -300f
        /**
         * Radians added or subtracted on every flying tick regardless of dt, about 0.2 degrees.
         */
        private val MIN_ROTATION_SPEED = 0.0034906585f
    }

    private var state: String = "running"
    private var right = 100f
    private var left = 0f
    private var liftStart = 100f
    /**
     * NaN means unset; doStart then picks a random value between -700 and -300.
     */
    private var flyStart = Float.NaN
    /**
     * The landscape width is read once at construction; the centre, the edges and the pan are all
     * measured against it.
     */
    private val planeWidth: Float = plane.view.landWidth.toFloat()
    private var loopSound: SoundInstance? = null
    private var runLength = 0f
    private var rotation = 0f

    fun setFlyStart(flyStart: Float) {
        this.flyStart = flyStart
    }

    fun setLeft(left: Float) {
        this.left = left
    }

    fun setRight(right: Float) {
        this.right = right
    }

    fun setLiftStart(liftStart: Float) {
        this.liftStart = liftStart
    }

    override fun onTimerTick(e: Event) {
        val vectorScale = plane.vectorScale
        val actor = actor
        val now = System.currentTimeMillis()
        // dt is the time since the previous tick, or since start or resume, divided by
        // timeDivisor; duration holds the last timestamp.
        val dt = (now - duration) / BuildFlags.timeDivisor
        duration = now
        // xDiff is the distance past the landscape centre in the travel direction: negative before
        // the centre and positive after it, for either heading.
        var xDiff = actor.getWorldX() - planeWidth / 2f
        if (actor.vx < 0) {
            xDiff = -xDiff
        }
        val xOffset = abs(xDiff)
        val planeWidth2 = planeWidth / 2f
        val veX: Float
        val veY: Float

        when (state) {
            "running" -> {
                // running along the path
                veX = actor.vx * dt / 1000
                veY = 0f
                // flyStart uses the same signed measure, so a value of -500 starts flying 500 px
                // before the centre.
                if (xDiff > flyStart) {
                    state = "flying"
                }
            }
            "flying" -> {
                // flying away
                if (xDiff > planeWidth2 + runLength) {
                    finish()
                    return
                }

                // step carries vx's sign and rotation turns against it, so veY comes out negative
                // for both headings.
                val rotationDelta = if (actor.vx > 0) -MIN_ROTATION_SPEED else MIN_ROTATION_SPEED
                rotation += rotationDelta
                actor.setRotation(rotation)

                val step = (actor.vx * dt / 1000).toDouble()
                val cosRotation = cos(rotation.toDouble())
                veX = (step * cosRotation).toFloat()
                val sinRotation = sin(rotation.toDouble())
                veY = (step * sinRotation).toFloat()

                // Only actor.vy changes here; the move below uses veX and veY.
                actor.vy += MIN_GRAVITY_ACCELERATION * dt / 1000 * vectorScale
            }
            else -> throw IllegalStateException("Unexpected state=$state")
        }

        var na = actor.getWorldX() + veX
        actor.setWorldX(na)
        actor.setWorldY(actor.getWorldY() + veY)
        // Uses the new x. Inside (left, right) the speed magnitude grows; with dt 16 and
        // vectorScale 1, |vx| gains 0.735.
        if (na > left && na < right) {
            val a = (WARP_SPEED_PIX_PER_MS * dt / 1000) * vectorScale
            na = actor.vx
            if (na < 0) {
                na -= a
            } else {
                na += a
            }
            actor.vx = na
        }
        val loopSound = loopSound
        if (loopSound != null) {
            // pan runs from -1 at x 0 to 1 at x = landWidth, so x = landWidth/4 gives -0.5.
            var pan = actor.getWorldX() / planeWidth * 2f - 1f
            var volume = LOOP_SOUND_VOLUME
            if (xOffset > planeWidth / 2f) {
                // Beyond an edge the volume fades linearly and reaches 0 at runLength out; xOffset
                // is taken from before this tick's move.
                volume *= 1f - (xOffset - planeWidth / 2f) / runLength
            }
            loopSound.setPan(pan)
            loopSound.setVolume(volume)
        }
    }

    override fun doFinish() {
        if (loopSound != null) loopSound!!.onStop()
        loopSound = null
    }

    override fun doPlay(play: Boolean) {
        super.doPlay(play)
        if (play) {
            // Resetting the timestamp on resume keeps the paused time out of the next dt.
            duration = System.currentTimeMillis()
        }
        if (loopSound != null) loopSound!!.setPaused(!play)
    }

    override fun doStart() {
        duration = System.currentTimeMillis()
        if (java.lang.Float.isNaN(flyStart)) flyStart = MathUtil.randomBetween(-700f, -300f)
        // Three seconds of travel: vx 200 gives runLength 600, so the plane starts at x -600
        // heading right, or at landWidth + 600 heading left.
        runLength = abs(actor.vx) * 3000 / 1000
        actor.setWorldX(if (actor.vx > 0) -runLength else planeWidth + runLength)
        val soundManager = plane.soundManager
        val loop = SoundPool2.createInstance(soundManager, LOOP_SOUND_PATH)
        loop.start()
        // The loop starts paused if the script isn't playing, and doPlay unpauses it.
        loop.setPaused(!isPlay())
        loopSound = loop
    }
}
