package testutil

import rs.lib.mp.pixi.PixiEvent

/** A one-finger motion at a stage point, as the stage's touch handling gets it. */
class Motion(action: Int, x: Float, y: Float) : PixiEvent(action, x, y, 0L) {
    override val pointerCount = 1
    override fun getPointerId(index: Int) = 0
    override val button = 0
    override fun getPointerType(index: Int) = 0
    override fun getPointerX(pointerIndex: Int) = getX()
    override fun getPointerY(pointerIndex: Int) = getY()
}
