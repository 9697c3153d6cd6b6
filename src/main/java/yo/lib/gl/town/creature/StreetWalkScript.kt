/*
 * Walks a street creature off one end of its street. The target anchor picks the end, and the walk
 * aims half the creature's width beyond it, so the whole body clears the edge. Horizontal dragging
 * is enabled only while the walk runs, and a walk that finishes without being cancelled marks the
 * creature as exited when autoExit is set.
 */
package yo.lib.gl.town.creature

import yo.lib.gl.creature.WalkBehavior
import yo.lib.gl.town.street.Street

class StreetWalkScript(creature: StreetCreature, private val street: Street) : WalkBehavior(creature) {
    private var targetAnchor = 0
    @JvmField
    var autoExit = true

    protected override fun doFinish() {
        super.doFinish()
        this.creature.canDragHorizontally = false
        if (!this.isCancelled && this.targetAnchor != 0 && this.autoExit) {
            this.creature.exited()
        }
    }

    protected override fun doStart() {
        creature.canDragHorizontally = true
        // Anchor 0 means unset, so the creature's direction decides: direction 2 picks anchor 2
        // (the x2 end), and any other direction picks anchor 1 (the x1 end).
        if (this.targetAnchor == 0) {
            if (this.creature.direction == 2) {
                this.targetAnchor = 2
            } else {
                this.targetAnchor = 1
            }
        }
        val anchor = this.targetAnchor
        if (anchor == 1) {
            setTargetX(this.street.x1 - this.creature.width / 2f)
        } else if (anchor == 2) {
            setTargetX(this.street.x2 + this.creature.width / 2f)
        }
        super.doStart()
    }

    fun setTargetAnchor(value: Int) {
        this.targetAnchor = value
    }
}
