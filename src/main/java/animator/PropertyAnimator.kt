/*
 * Animates one or more ValueHolders on a target, each writing its own property, and moves forward
 * on every event from the clock's dispatcher. The companion builds an instance and loads float or
 * long keyframes. start() initializes the holders from the target, draws the frame at play time 0,
 * registers tick() and tells the listeners. Each tick turns elapsed clock time into one
 * interpolated fraction that is applied to every holder. The animation ends through endAnimation()
 * when the fraction reaches 1 with no repeats left, or on cancel(). Any change of values clears
 * initialized, so the next start reads missing keyframe values again.
 */
package animator

import app.bridge.BuildFlags
import core.Clock
import log.Log2
import rs.lib.mp.thread.ThreadController
import kotlin.math.min

class PropertyAnimator private constructor(
    private var target: Any?,
    private val property: TargetProperty
): AnimationEvent() {
    /**
     * The anchor for elapsed play; the first tick sets it again and each repeat moves it one
     * duration later.
     */
    private var startTime = 0L
    /**
     * A seek offset carried from startAt() to the first tick; -1 means none.
     */
    private var seekTime = -1L
    private var duration = 300L

    private var playingBackwards = false
    private var iterationCount = 0
    private var fraction = 0f

    private var ended = false

    /**
     * 0 until the first tick after a start or an end, 1 while ticking, 2 after startAt() seeks
     * before that tick.
     */
    private var playState = 0
    private var running = false
    private var started = false

    private var initialized = false
    private var startDelay = 0L

    /**
     * Extra iterations after the first; -1 repeats forever and 0 ends when the fraction first
     * reaches 1.
     */
    private var repeatLimit = 0
    private val repeatMode = 1

    private var interpolator: TimeInterpolator = DEFAULT_INTERPOLATOR
    /**
     * Every holder is initialized and updated each frame, but setFloatValues and setLongValues
     * only ever change the first one.
     */
    private var valueHolders: Array<ValueHolder>? = null
    /**
     * The same holders keyed by property name; a later holder with a repeated name replaces the
     * earlier one here, while both stay in the array.
     */
    private var valueHoldersByName: HashMap<String, ValueHolder>? = null

    private val clock: ThreadController = requireNotNull(Clock.threadController())

    /**
     * checkThread() on the clock controller runs before any values are loaded.
     */
    init{
        clock.checkThread()
    }


    fun setValues(vararg values: ValueHolder) {
        val numValues: Int = values.size
        // The spread copies the vararg, so later writes to the caller's array do not reach the
        // animator.
        valueHolders = arrayOf(*values)
        val byName = HashMap<String, ValueHolder>(numValues)
        for (i in 0 until numValues) {
            val valuesHolder: ValueHolder = values[i]
            byName[requireNotNull(valuesHolder.propertyName)] = valuesHolder
        }
        valueHoldersByName = byName
        initialized = false
    }

    /**
     * In debug builds more than one value is rejected. An empty call changes nothing, not even
     * initialized. Otherwise the first holder's keyframes are replaced, or a float holder is made
     * when none exists.
     */
    fun setFloatValues(vararg values: Float) {
        if (BuildFlags.debug) clock.checkThread()
        if (BuildFlags.debug && values.size > 1) {
            throw RuntimeException("values > 1, values[0]=" + values[0] + ", object=" + target)
        }

        if (values.isEmpty()) return
        if (valueHolders?.isNotEmpty() == true) {
            val valuesHolder: ValueHolder = valueHolders!![0]
            valuesHolder.setFloatValues(*values)

        } else {
            setValues(ValueHolder.of(property, *values))
        }
        initialized = false
    }

    /**
     * Works like setFloatValues without the debug checks; a new holder stores long keyframes.
     */
    fun setLongValues(vararg values: Long) {
        if (values.isEmpty()) return
        if (valueHolders?.isNotEmpty() == true) {
            val valuesHolder: ValueHolder = valueHolders!![0]
            valuesHolder.setLongValues(*values)

        } else {
            setValues(ValueHolder.ofLong(property, *values))
        }
        initialized = false
    }

    /**
     * The time in milliseconds since the animation start, or 0 while the values are not
     * initialized or the animation is stopped.
     */
    fun getCurrentPlayTime(): Long {
        if (!initialized || playState == 0) {
            return 0
        }
        return Clock.now() - startTime
    }

    /**
     * Zero is allowed and ends the animation on its first tick, because every frame then computes
     * fraction 1.
     */
    open fun setDuration(duration: Long) {
        require(duration >= 0L) { "Animators cannot have negative duration: $duration" }
        this.duration = duration
    }

    open fun setInterpolator(value: TimeInterpolator?) {
        interpolator = value ?: AccelerateDecelerateInterpolator()
    }

    /**
     * super.start() runs before anything else. With no start delay, getCurrentPlayTime() is 0
     * because playState was just reset, so startAt(0) draws the first frame. playState is then
     * reset again so the first tick anchors startTime at its own time.
     */
    private fun startAnimation(backwards: Boolean) {
        super.start()
        if (isRunning()) {
            Log2.i("start while running")
        }
        playingBackwards = backwards
        iterationCount = 0
        playState = 0
        started = true
        ended = false
        if (startDelay == 0L) {
            startAt(getCurrentPlayTime())
            playState = 0
            running = true
            listeners?.toList()?.forEach() { it.onAnimationStart(this) }
        }
        val dispatcher = requireNotNull(clock.eventDispatcher)
        // a function reference, so that endAnimation() can remove the same listener
        dispatcher.addLambda(::tick)
    }

    private fun tick(e: Any?) {
        val done = animationFrame(Clock.now())
        if (done) {
            endAnimation()
        }
    }

    /**
     * super.cancel() runs first. If start listeners were told, cancel listeners hear next, and
     * endAnimation() then sends end callbacks too, so a running animation that is cancelled
     * reports both.
     */
    override fun cancel() {
        super.cancel()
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
     * Throws if no values were ever set. Each holder fills its keyframes that lack a value from
     * the target and picks its evaluator, once per value set.
     */
    fun initValues() {
        if (!initialized) {
            val holders = requireNotNull(valueHolders)
            for (i in holders.indices) {
                holders[i].applyValue(requireNotNull(target))
                holders[i].setupEvaluator()
            }
            initialized = true
        }
    }

    /**
     * Puts startTime playTime in the past and draws that frame now. If not ticking, it stores
     * playTime as seekTime and sets playState 2, so the first tick keeps the same offset.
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
     * With duration 300 and repeatLimit -1, a frame 330 ms after startTime gives 1.1. Listeners
     * get onAnimationRepeat, iterationCount rises by 1, the fraction drops to about 0.1 and
     * startTime moves 300 later. With repeatLimit 0 the same frame is clamped to 1, and the method
     * returns true.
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
     * One interpolated fraction drives every holder, and each holder writes its own property on
     * target in array order.
     */
    fun animateValue(fraction: Float) {
        this.fraction = interpolator.getInterpolation(fraction)
        val holders = requireNotNull(valueHolders)
        for (valuesHolder in holders) {
            valuesHolder.setFraction(this.fraction)
            valuesHolder.setAnimatedValue(target)
        }
    }

    open fun isRunning(): Boolean {
        return playState == 1 || running
    }

    companion object FACTORY {
        private val DEFAULT_INTERPOLATOR: TimeInterpolator = LinearInterpolator()



        /**
         * With no values no holder is made, and starting then throws in initValues().
         */
        fun ofFloat(target: Any, property: TargetProperty, vararg values: Float): PropertyAnimator {
            val result = PropertyAnimator(target, property)
            result.setFloatValues(*values)
            return result
        }

        fun ofLong(
            target: Any,
            property: TargetProperty,
            vararg values: Long,
        ): PropertyAnimator {
            val result = PropertyAnimator(target, property)
            result.setLongValues(*values)
            return result
        }
    }
}
