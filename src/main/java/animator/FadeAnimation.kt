/*
 * Animates one property of a target through a single ValueHolder, moving forward on each event
 * from the clock's dispatcher. start() reads any missing keyframe values from the target and draws
 * the frame at play time 0. It then registers tick() with the dispatcher and tells the start
 * listeners. Each tick turns elapsed clock time into a fraction, runs it through the interpolator
 * and writes the holder's value to the target. When the fraction reaches 1 with no repeats left,
 * or on cancel(), endAnimation() unregisters tick() and sends the end callbacks.
 */
package animator

import app.bridge.BuildFlags
import core.Clock
import log.Log2
import rs.lib.mp.thread.ThreadController
import kotlin.math.min

class FadeAnimation private constructor(
    private var target: Any?,
    private val property: TargetProperty
): AnimationEvent() {
    /**
     * The clock time that elapsed play is measured from; animationFrame() sets it again on the
     * first tick and moves it forward one duration on each repeat.
     */
    private var startTime = 0L
    /**
     * Play time passed from startAt() to the next first frame; -1 means none, and animationFrame()
     * uses it once and then resets it.
     */
    private var seekTime = -1L
    /**
     * A duration of 0 makes every frame compute fraction 1, so the animation finishes on its first
     * tick.
     */
    open var duration = 300L
        set(value) {
            require(value >= 0L) { "Animators cannot have negative duration: $value" }
            field = value
        }

    private var playingBackwards = false
    private var iterationCount = 0
    private var fraction = 0f

    private var ended = false

    /**
     * 0 until the first tick after a start or an end, 1 while ticks advance the animation, 2 after
     * startAt() has seeked ahead of that tick.
     */
    private var playState = 0
    /**
     * Set once the start listeners have been told; only then do cancel() and endAnimation() send
     * cancel and end callbacks.
     */
    private var running = false
    private var started = false

    private var initialized = false
    private var startDelay = 0L

    /**
     * Extra iterations after the first; -1 repeats without end, and 0 finishes when the fraction
     * first reaches 1.
     */
    private var repeatLimit = 0
    private val repeatMode = 1

    private var interpolator: TimeInterpolator = DEFAULT_INTERPOLATOR
    private var valueHolder: ValueHolder? = null


    private val clock: ThreadController = requireNotNull(Clock.threadController())

    /**
     * start() and endAnimation() add tick() to this dispatcher and remove it again, so an instance
     * cannot be built without one.
     */
    init{
        if (clock.eventDispatcher == null) {
            throw RuntimeException("Unexpected thread")
        }
    }


    fun setValueHolder(value: ValueHolder) {
        valueHolder =  value
        initialized = false
    }

    /**
     * Replaces the current holder's keyframes, or makes a holder for property if there is none;
     * either way the next start runs initValues() again.
     */
    fun setFloatValue(value: Float) {
        if (BuildFlags.debug) clock.checkThread()

        val valuesHolder = valueHolder
        if (valuesHolder != null) {
            valuesHolder.setFloatValues(value)
        } else {
            setValueHolder(ValueHolder.of(property, value))
        }
        initialized = false
    }


    /**
     * The time in milliseconds since the animation start, or 0 while the value is not
     * initialized or the animation is stopped.
     */
    fun getCurrentPlayTime(): Long {
        if (!initialized || playState == 0) {
            return 0
        }
        return Clock.now() - startTime
    }

    /**
     * Null selects an accelerate-decelerate curve, not the linear default.
     */
    open fun setInterpolator(value: TimeInterpolator?) {
        interpolator = value ?: AccelerateDecelerateInterpolator()
    }

    /**
     * getCurrentPlayTime() returns 0 here because playState was just set to 0, so startAt() draws
     * the frame at play time 0 and leaves seekTime at 0.
     */
    private fun startAnimation(backwards: Boolean) {
        if (isRunning()) {
            Log2.i("start while running")
        }
        playingBackwards = backwards
        canceled = false
        iterationCount = 0
        playState = 0
        started = true
        ended = false
        if (startDelay == 0L) {
            startAt(getCurrentPlayTime())
            // Reset to 0 so the first tick takes that seekTime of 0 and measures elapsed time from
            // its own clock reading.
            playState = 0
            running = true
            // toList() copies the listeners first, so a listener that adds or removes listeners
            // inside the callback does not disturb the loop.
            listeners?.toList()?.forEach() { it.onAnimationStart(this) }
        }
        val dispatcher = requireNotNull(clock.eventDispatcher)
        // a function reference, so that endAnimation() can remove the same listener
        dispatcher.addLambda(::tick)
    }

    /**
     * The event argument is ignored; only the current clock time drives the frame.
     */
    fun tick(e: Any?) {
        val done = animationFrame(Clock.now())
        if (done) {
            endAnimation()
        }
    }

    /**
     * Has no effect on an animation that is neither ticking nor started. Otherwise cancel
     * listeners hear first, then endAnimation() sends the end callbacks as well.
     */
    override fun cancel() {
        if (playState != 0 || running) canceled = true
        if (running) {
            listeners?.toList()?.forEach() { it.onAnimationCancel(this) }
        }
        if (playState != 0 || running) {
            endAnimation()
        }
    }

    /**
     * playState is cleared before the end callbacks but running only after them, so isRunning()
     * still returns true inside onAnimationEnd.
     */
    private fun endAnimation() {
        val dispatcher = requireNotNull(clock.eventDispatcher)
        dispatcher.removeLambda(::tick)
        playState = 0
        if (running && listeners != null) {
            listeners?.toList()?.forEach() { it.onAnimationEnd(this) }
        }
        running = false
        started = false
    }

    override fun start() {
        startAnimation(false)
    }

    /**
     * Stops the animation without telling the listeners and lets go of them and of the target.
     */
    fun dispose() {
        removeAllListeners()
        cancel()
        target = null
    }

    /**
     * Fills keyframes that have no value from the target's current property value and picks the
     * evaluator; the flag limits this to once per value set.
     */
    fun initValues() {
        if (!initialized) {
            val holder = requireNotNull(valueHolder)
            holder.applyValue(requireNotNull(target))
            holder.setupEvaluator()
            initialized = true
        }
    }

    /**
     * Moves startTime back so that playTime has already elapsed, and draws that frame at once. If
     * not ticking, it also stores playTime as seekTime, so the first tick keeps the same offset.
     */
    fun startAt(playTime: Long) {
        initValues()
        val currentTime = Clock.now()
        if (playState != 1) {
            seekTime = playTime
            playState = 2
        }
        startTime = currentTime - playTime
        animationFrame(currentTime)
    }

    /**
     * Returns true once the last iteration reaches fraction 1. With duration 300 and repeatLimit
     * 0, a frame 150 ms after startTime gives 0.5. At 300 ms or later it is clamped to 1, applied,
     * and true is returned.
     */
    fun animationFrame(currentTime: Long): Boolean {
        var done = false
        if (playState == 0) {
            playState = 1
            if (seekTime < 0) {
                startTime = currentTime
            } else {
                startTime = currentTime - seekTime
                seekTime = -1
            }
        }
        if (playState == 1 || playState == 2) {
            var fraction = if (duration > 0) (currentTime - startTime).toFloat() / duration else 1f
            if (fraction >= 1f) {
                // With duration 300, a repeating frame 330 ms in gives 1.1: iterationCount rises
                // by 1, the fraction becomes about 0.1 and startTime moves 300 later.
                if (iterationCount < repeatLimit || repeatLimit == -1) {
                    listeners?.let { list ->
                        for (i in 0 until list.size) {
                            list[i].onAnimationRepeat(this)
                        }
                    }
                    if (repeatMode == 2) {
                        playingBackwards = !playingBackwards
                    }
                    iterationCount += fraction.toInt()
                    fraction %= 1f
                    startTime += duration
                } else {
                    fraction = min(fraction, 1f)
                    done = true
                }
            }
            // Backwards play mirrors the raw fraction before interpolation, so 0.25 becomes 0.75.
            fraction = if (playingBackwards) 1f - fraction else fraction
            animateValue(fraction)
        }
        return done
    }

    /**
     * Needs a holder, so a value must be set before starting; the holder computes the value and
     * writes it to target.
     */
    fun animateValue(fraction: Float) {
        this.fraction = interpolator.getInterpolation(fraction)
        val holder = requireNotNull(valueHolder)
        holder.setFraction(this.fraction)
        holder.setAnimatedValue(target)
    }

    open fun isRunning(): Boolean {
        return playState == 1 || running
    }

    companion object FACTORY {
        private val DEFAULT_INTERPOLATOR: TimeInterpolator = LinearInterpolator()
        fun of(target: Any, property: TargetProperty): FadeAnimation = FadeAnimation(target, property)
    }
}
