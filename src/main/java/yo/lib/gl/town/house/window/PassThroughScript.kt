/*
 * Slides a display object horizontally across the span between left and right, then finishes.
 * doStart puts it just outside one end and adds it to the parent. doTick moves it by speed each
 * tick and calls finish() once it passes the far end, and finish removes it.
 */
package yo.lib.gl.town.house.window

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.script.Script

class PassThroughScript(
    private val parent: DisplayObjectContainer,
) : Script() {
    lateinit var mc: DisplayObject
    var left = 0f
    var right = 100f
    var speed = 1f
    private var x = 0f
    private var x1 = 0f
    private var x2 = 0f
    override fun doFinish() {
        if (!parent.isDisposed) {
            parent.removeChild(mc)
        }
    }

    override fun doStart() {
        // Both end points lie half the object's width beyond the bounds. A positive speed starts
        // at x1; zero or a negative speed starts at x2.
        x1 = left - DisplayUtil.widthOf(mc) / 2
        x2 = right + DisplayUtil.widthOf(mc) / 2
        x = if (speed > 0) x1 else x2
        mc.x = x
        parent.addChild(mc)
    }

    override fun doTick(dt: Long) {
        // Speed is distance per 1000 units of dt; for example, speed 50 and dt 20 move the object
        // by 1.
        var f = dt.toFloat() * speed / 1000
        var isOut = false
        x += f
        // The overshoot is clamped to the end point before finishing. A zero step takes the else
        // branch.
        if (f > 0) {
            if (x > x2) {
                isOut = true
                x = x2
            }
        } else {
            if (x < x1) {
                isOut = true
                x = x1
            }
        }
        mc.x = x
        if (isOut) {
            finish()
        }
    }
}
