package rs.lib.mp.gl.display

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Adds children to a container, in front of [beforeChild] when it is given.
 */
class ChildInserter(private val target: DisplayObjectContainer, private val beforeChild: DisplayObject? = null) {

    fun insertChild(dob: DisplayObject) {
        // If beforeChild is null or no longer in the container, the new child is appended at the
        // end.
        val index = if (beforeChild != null) target.getChildren().indexOf(beforeChild) else -1
        if (index == -1) {
            target.addChild(dob)
            return
        } else target.addChildAt(dob, index)
    }

}
