/*
 * Fills a window with a looping random scene. After a random delay, one of three scripts plays: a
 * figure passing by in profile, a figure coming to the front, or a cat shadow rising onto the
 * sill. When that script finishes, another delay starts. Each script is created on first use, gets
 * its finish listener then and is reused with fresh settings later. The script field tracks the
 * current delay or action; detach cancels it, doContentPlay restarts the cycle, and taps play a
 * sound tied to the current action.
 */
package yo.lib.gl.town.house.window

import kotlin.random.Random
import random.MathUtil
import landscape2.LandscapeContext
import app.bridge.FloatRange
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.script.DurationScript
import rs.lib.mp.script.Script

class ClassicWindowBox(window: Window) : WindowBox(window) {
    private var catSillScript: CatSillScript? = null
    private var comeOutScript: ComeOutScript? = null
    private var delayScript: DurationScript? = null
    private var passThroughScript: PassThroughScript? = null
    /**
     * Current delay or action script. makeTapSound compares it by identity to find the action, and
     * detach cancels it.
     */
    private var script: Script? = null
    private val tempPoint = MutablePoint()

    init {
        window.setBox(this)
        isInvalidateOnContentVisible = false
    }

    /**
     * A cancelled script does not continue the chain, so cancelling it ends the loop between delay
     * and action.
     */
    private val onDelayFinish = EventListener<Any?> { e ->
        if (!(e as Script.ScriptEvent).script.isCancelled) {
            startNextAction()
        }
    }
    private val onActionFinish = EventListener<Any?> { e ->
        if (!(e as Script.ScriptEvent).script.isCancelled) {
            startDelay()
        }
    }
    private val startPassThrough = Runnable {
        val house = window.house
        val vectorScale = (house.landscapeView).vectorScale
        // A house distance of 225 gives scale 1, and a distance of 450 gives 0.5.
        val scale = IDENTITY_DISTANCE / house.distance
        val script1 = passThroughScript ?: run {
            val ticker = house.ticker
            PassThroughScript(this).also {
                passThroughScript = it
                it.setTicker(ticker)
                it.onFinishSignal.addListener(onActionFinish)
            }
        }
        script1.setPlay(isContentPlay)

        var top: Float = 2.0f * scale * vectorScale
        val height = height
        // When the box is shorter than the scaled minimum height, top grows by the shortfall.
        // Example: with scale and vectorScale both 1 and height 20, d = 24 and top = 2 + 4 = 6, so
        // mc.y = 26.
        val d = MIN_VECTOR_HEIGHT * scale * vectorScale
        if (height < d) {
            top += (d - height).toFloat()
        }
        val arr = PROFILE_NAMES
        var symbolName = arr[(arr.size * Random.nextDouble()).toInt()]
        var flip = false
        // When the day passes isNotableDate(1), a HALLOWEEN_NAMES symbol replaces the profile. top
        // is then reduced by a random amount up to 10 * scale * vectorScale, and there is an even
        // chance of a flip.
        if ((house.landscapePart.context).getDay().isNotableDate(1)) {
            symbolName = HALLOWEEN_NAMES[(HALLOWEEN_NAMES.size * Random.nextDouble()).toInt()]
            top -= (10.0f * scale * Random.nextDouble() * vectorScale).toFloat()
            if (Random.nextDouble() < 0.5) {
                flip = true
            }
        }
        val mc = house.landscapePart.buildDobForKey(symbolName)
        mc.name = symbolName
        mc.scaleX = scale
        mc.scaleY = scale
        if (flip) {
            mc.scaleX = -mc.scaleX
        }
        mc.y = height + top
        script1.mc = mc
        // randomBetween with equal bounds always yields 25, or 50 with 5% odds, multiplied by
        // vectorScale.
        script1.speed = MathUtil.randomBetween(25.0f, 25.0f) * vectorScale
        if (Random.nextDouble() < 0.05) {
            script1.speed = MathUtil.randomBetween(50.0f, 50.0f) * vectorScale
        }
        script1.left = 0.0f
        script1.right = width
        // Half the time scaleX and speed are negated together so the figure walks the other way.
        // This can also undo the Halloween flip made above.
        if (Random.nextDouble() > 0.5) {
            mc.scaleX = -mc.scaleX
            script1.speed = -script1.speed
        }
        // Speed shrinks with distance in the same way the symbol does.
        script1.speed *= scale
        this.script = script1
        script1.start()
    }
    private val startComeOut = Runnable {
        val house = window.house
        val vectorScale = house.landscapePart.vectorScale
        val scale = IDENTITY_DISTANCE / house.distance
        val ticker = (window.room).house.ticker
        var comeOutScript1 = comeOutScript
        if (comeOutScript1 == null) {
            val script = ComeOutScript(this)
            comeOutScript = (script)
            script.setTicker(ticker)
            script.onFinishSignal.addListener(onActionFinish)
            comeOutScript1 = script
        }
        comeOutScript1.setPlay(isContentPlay)
        val arr = FRONT_NAMES
        var s1 = arr[(arr.size * Random.nextDouble()).toInt()]
        // subjectType comes from the front name before any Halloween swap, so it stays 2 for a
        // Woman name even after the symbol is replaced.
        comeOutScript1.subjectType = if (s1.indexOf("Woman") == 0) 2 else 1
        var top: Float = 1.0f * scale * vectorScale
        val height = height
        val d = MIN_VECTOR_HEIGHT * scale * vectorScale
        if (height < d) {
            top += (d - height).toFloat()
        }
        val context: LandscapeContext = (window.room).house.landscapePart.context
        comeOutScript1.flip = false
        if ((context).getDay().isNotableDate(1)) {
            s1 = HALLOWEEN_NAMES[(HALLOWEEN_NAMES.size * Random.nextDouble()).toInt()]
            if (Random.nextDouble() < 0.5) {
                comeOutScript1.flip = true
            }
        }
        val mc = house.landscapePart.buildDobForKey(s1)
        comeOutScript1.symbolScale = scale
        comeOutScript1.mc = mc
        comeOutScript1.left = 0.0f
        comeOutScript1.right = width
        comeOutScript1.y2 = (height + top)
        // Both ends are set to the same line below the box top offset.
        comeOutScript1.y1 = comeOutScript1.y2
        this.script = comeOutScript1
        comeOutScript1.start()
    }
    private val startCatSill = Runnable {
        val house = window.house
        val ticker = (window.room).house.ticker
        val scale = IDENTITY_DISTANCE / house.distance
        var catSillScript1 = catSillScript
        if (catSillScript1 == null) {
            val script = CatSillScript(this)
            script.setTicker(ticker)
            script.onFinishSignal.addListener(onActionFinish)
            catSillScript = (script)
            catSillScript1 = script
        }
        catSillScript1.setPlay(isContentPlay)
        val mc = (window.house).landscapePart.buildDobForKey("CatShadow")
        mc.scaleX = scale
        mc.scaleY = scale
        if (Random.nextDouble() > 0.5) {
            mc.scaleX = -mc.scaleX
        }
        catSillScript1.mc = mc
        catSillScript1.left = 0.0f
        catSillScript1.right = width
        // The cat starts one symbol height beyond height and slides to height.
        catSillScript1.y1 = (height + DisplayUtil.heightOf(mc))
        catSillScript1.y2 = height
        script = catSillScript1
        catSillScript1.start()
    }


    companion object {
        private const val IDENTITY_DISTANCE = 225.0f
        private const val DEBUG = false
        private val DELAY_RANGE: FloatRange = FloatRange(500.0f, 120000.0f)
        private val HALLOWEEN_NAMES: Array<String> = arrayOf("Skeleton")
        private val HALLOWEEN_RANGE: FloatRange = FloatRange(500.0f, 0.0f)
        private val PROFILE_NAMES: Array<String> =
            arrayOf("ManThinProfile", "ManThickProfile", "WomanOnionProfile", "WomanShortHairProfile")
        private val FRONT_NAMES: Array<String> = arrayOf("ManThinFront", "ManThickFront", "WomanOnionFront", "WomanShortHairFront")
        private const val MIN_VECTOR_HEIGHT = 24.0f
    }

    private fun makeTapSound(world: Boolean) {
        // Sound plays only for a non-world tap during a come-out or cat-sill action. Pass-through
        // and delay scripts give no sound name here.
        val script = script ?: return
        val view = (window.room).house.landscapeView
        val soundPool = view.context.soundPool ?: return
        var tapSoundName = if (!world) {
            if (script === comeOutScript) {
                comeOutScript!!.tapSoundName
            } else if (script === catSillScript) {
                catSillScript!!.tapSoundName
            } else {
                null
            }
        } else {
            null
        }
        if (tapSoundName == null) return
        // Only x is reset. The box's local point is converted through global coordinates into the
        // landscape view. Example: a point at landWidth / 4 gives pan -0.5.
        tempPoint.x = 0.0f
        // Pan runs from -1 at the left edge of the landscape to 1 at the right edge
        val pan = view.requireDob().globalToLocal(localToGlobal(tempPoint)).x / view.landWidth * 2.0f - 1.0f
        tapSoundName = "yolib/" + tapSoundName
        soundPool.playSound(tapSoundName, 0.1f, pan, 0)
    }

    private fun startDelay() {
        val context: LandscapeContext = window.house.landscapePart.context
        var delayScript1 = delayScript
        if (delayScript1 == null) {
            val ticker = (window.room).house.ticker
            // The 1000 duration only applies at creation, because every run sets a fresh duration
            // below.
            val script = DurationScript(1000L)
            delayScript1 = script
            script.setTicker(ticker)
            delayScript1.onFinishSignal.addListener(onDelayFinish)
            delayScript = delayScript1
        }
        delayScript1.setPlay(isContentPlay)
        // The delay is drawn from DELAY_RANGE, or from HALLOWEEN_RANGE when the day passes
        // isNotableDate(1).
        var nextDelay = MathUtil.randomInRange(DELAY_RANGE).toLong()
        if ((context).getDay().isNotableDate(1)) {
            nextDelay = (MathUtil.randomInRange(HALLOWEEN_RANGE).toLong())
        }
        delayScript1.setDuration(nextDelay)
        script = delayScript1
        delayScript1.start()
    }

    private fun startNextAction() {
        // Odds are 0.7 for pass-through, 0.2 for come-out and 0.1 for cat sill.
        val rnd = Random.nextDouble()
        (if (rnd < 0.7) startPassThrough else if (rnd < 0.9) startComeOut else startCatSill).run()
    }

    override fun attach() {}

    override fun detach() {
        // The delay script is dropped along with its listener, so the next startDelay builds a new
        // one. Action scripts keep their listeners for reuse.
        val scr = delayScript
        if (scr != null) {
            scr.onFinishSignal.remove(onDelayFinish)
            delayScript = null
        }
        script?.let {
            // The cancelled flag stops onActionFinish and onDelayFinish from chaining to the next
            // step.
            if (it.isRunning) {
                it.cancel()
            }
            script = null
        }
    }

    override fun doContentPlay(play: Boolean) {
        // The cycle starts only when nothing is current, so resuming play does not start a second
        // chain.
        if (play && script == null) {
            startDelay()
        }
        script?.setPlay(play)
    }

    override fun handleWindowTap(world: Boolean): Boolean {
        makeTapSound(world)
        // Always reports false after the sound attempt.
        return false
    }
}
