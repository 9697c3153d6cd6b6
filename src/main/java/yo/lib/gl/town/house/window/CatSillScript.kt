/*
 * Animates a figure on a sill in three phases. It moves mc from y1 to y2 over inTime, holds it at
 * y2 for a random delay, moves it back over outTime, then finishes and removes mc from parent. Set
 * mc, left, right, y1 and y2 before start, because doStart reads them when it places mc and adds
 * it to parent.
 */
package yo.lib.gl.town.house.window

import random.MathUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.script.Script

class CatSillScript(private val parent: DisplayObjectContainer) : Script() {
    private var delayTime = 0.0f
    @JvmField
    var left = 0.0f
    lateinit var mc: DisplayObject
    @JvmField
    var right = 100.0f
    @JvmField
    var tapSoundName: String? = null
    private var time = 0.0f
    @JvmField
    var y1 = 0.0f
    @JvmField
    var y2 = 0.0f
    var inTime = 100.0f
    var outTime = 100.0f

    override fun doFinish() {
        // Removal is skipped once the parent has been disposed.
        if (!parent.isDisposed) {
            parent.removeChild(mc)
        }
    }

    override fun doStart() {
        time = 0.0f
        tapSoundName = MathUtil.randomElement(tapSoundNames)
        delayTime = MathUtil.randomInRange(CatSillScriptKt.getDELAY_RANGE())
        // x is random within left..right, inset on each side by a quarter of mc's width.
        mc.x =
            MathUtil.randomBetween(left + DisplayUtil.widthOf(mc) / 4.0f, right - (DisplayUtil.widthOf(mc) / 4.0f))
        mc.y = y1
        parent.addChild(mc)
    }

    override fun doTick(tick: Long) {
        time += tick.toFloat()
        // Each phase subtracts the earlier phase lengths from the elapsed time, and a negative
        // remainder means that phase is active. Example: inTime 100 and time 50 give dt -50, so y
        // = y1 + (y2 - y1) * 0.5.
        var dt = time - inTime
        if (dt < 0.0f) {
            mc.y =
                y1 + ((y2 - y1) * (1.0f + (dt / inTime)))
            return
        }
        dt -= delayTime
        if (dt < 0.0f) {
            mc.y = y2
            return
        }
        dt -= outTime
        if (dt < 0.0f) {
            mc.y =
                y2 + ((y1 - y2) * (1.0f + (dt / outTime)))
            return
        }
        finish()
    }

    companion object {
        private val tapSoundNames: Array<String?> = arrayOf("cat-01")
    }
}
