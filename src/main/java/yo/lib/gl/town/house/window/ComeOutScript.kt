/*
 * Animates one display object coming into view inside a parent container, pausing, then leaving,
 * as a timed script. doStart picks a tap sound name, a random pause and random start and end x
 * positions, then adds the object to the parent at zero alpha. doTick runs three phases in turn: a
 * rise over inTime, a pause of delayTime and a fall over outTime. It then calls finish(), which
 * removes the object from the parent. mc must be set before start, since it is lateinit.
 */
package yo.lib.gl.town.house.window

import app.bridge.FloatRange
import log.Log2
import random.MathUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.script.Script
import kotlin.math.min

class ComeOutScript(private val parent: DisplayObjectContainer) : Script() {
    var subjectType = 0

    var tapSoundName: String? = null
    private var time = 0f

    lateinit var mc: DisplayObject
    var left = 0f
    var right = 100f
    var flip = false
    var inTime: Float = 3000f
    var outTime: Float = 1000f
    private var delayTime = 0f
    var y1 = 0f
    var y2 = 0f
    private var x1 = 0f
    private var x2 = 0f
    var symbolScale: Float = 1f
    var scale1: Float = 0.75f
    var scale2: Float = 1f
    /**
     * Removal is skipped when the parent is already disposed. It is also skipped, with a log line,
     * when mc now sits in another container.
     */
    override fun doFinish() {
        if (parent.isDisposed) return
        if (mc.parent != parent) {
            Log2.i("bad parent, mc.parent=" + mc.parent)
            return
        }
        parent.removeChild(mc)
    }

    override fun doStart() {
        // Only MAN selects the man sounds; any other subjectType, including WOMAN, SKELETON or the
        // default 0, selects the woman sounds.
        val soundNames = if (subjectType == MAN) manTapSoundNames else womanTapSoundNames
        tapSoundName = MathUtil.randomElement<String>(soundNames)
        time = 0f
        // The pause is drawn afresh on each start from 2000 to 60000, in the same units as the dt
        // summed in doTick.
        delayTime = MathUtil.randomInRange(DELAY_RANGE)
        var scale = symbolScale
        mc.scaleX = scale
        if (flip) mc.scaleX = -mc.scaleX
        mc.scaleY = scale
        // The gap is a quarter of the width at full symbolScale, measured before scale1 is
        // applied. For example, left 0, right 100 and width 40 give a gap of 10, so x1 and x2 fall
        // in [10, 90].
        var gap = DisplayUtil.widthOf(mc) / 4
        var left = this.left + gap
        var right = this.right - gap
        scale = symbolScale
        mc.scaleX = scale * scale1
        mc.scaleY = scale * scale1
        x1 = MathUtil.randomBetween(left, right)
        x2 = MathUtil.randomBetween(left, right)
        mc.x = x1
        mc.y = y1
        mc.alpha = 0f
        parent.addChild(mc)
    }

    override fun doTick(dt: Long) {
        time += dt.toFloat()
        var f = time - inTime
        if (f < 0) {
            // rising part
            f = 1 + f / inTime
            var scale = symbolScale
            mc.scaleX = scale * (scale1 + (scale2 - scale1) * f)
            mc.scaleY = scale * (scale1 + (scale2 - scale1) * f)
            mc.x = x1 + (x2 - x1) * f
            mc.alpha = min(1f, f)
            return
        }
        // From here f counts time since the rise ended. Nothing changes until delayTime has
        // passed.
        f -= delayTime
        if (f < 0) return
        // fall part
        f -= outTime
        if (f < 0) {
            // The fall reverses the rise over outTime: scale goes from scale2 back to scale1, x
            // from x2 back to x1, and alpha from 1 to 0.
            f =  1 + f / outTime
            var scale = symbolScale
            mc.scaleX = scale * (scale1 + (scale2 - scale1) * (1 - f))
            mc.scaleY = scale * (scale1 + (scale2 - scale1) * (1 - f))
            mc.x = x2 + (x1 - x2) * f
            mc.alpha = min(1f, 1 - f)
            return
        }
        finish()
    }

    companion object {
        const val MAN = 1
        const val WOMAN = 2
        const val SKELETON = 3
        val DELAY_RANGE = FloatRange(2000f, 60000f)
        private val manTapSoundNames = arrayOf("man_gasp-01", "man_gasp-02")
        private val womanTapSoundNames = arrayOf("woman_hmm-01", "woman_hmm-02")
    }


}
