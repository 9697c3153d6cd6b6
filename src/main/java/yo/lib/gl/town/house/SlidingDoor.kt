/*
 * Makes a door look as if it swings open or shut by squeezing a display object's horizontal scale
 * through a custom transform matrix. open and close set a target angle and start a DelayTimer(33).
 * Each tick moves the current angle toward that target at a fixed rate, clamps it there, stops the
 * timer and calls update to rebuild the matrix. setDob swaps the animated object, and the previous
 * object first gets back the position and size saved when it was selected.
 */
package yo.lib.gl.town.house

import timer.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.TransformMatrix

class SlidingDoor {
    /**
     * Current swing angle in degrees. update maps 0 to full width, 90 to zero width and 180 to
     * full mirrored width.
     */
    private var myAngle = 0f
    private var myDob: DisplayObject? = null
    private var myLocation: MutablePoint? = null
    /**
     * Degrees moved per second of elapsed time. If elapsed returns 33, one step is 540 * 33 / 1000
     * = 17.82 degrees.
     */
    private var mySpeedAnglePerSecond = 540f
    private var myTargetAngle = 0f
    private val mySize: MutablePoint = MutablePoint()
    /**
     * Changing any of these three properties redraws the door at the current angle. It neither
     * moves the angle nor restarts the timer.
     */
    var maxAngle = 180f
        set(maxAngle) {
            if (field == maxAngle) return
            field = maxAngle
            this.update()
        }
    var minAngle = 0f
        set(minAngle) {
            if (field == minAngle) return
            field = minAngle
            this.update()
        }
    /**
     * 1 (LEFT) keeps the hinge at the object's left edge and 2 (RIGHT) at its right edge. update
     * leaves the matrix untouched for any other value.
     */
    var pivotAxis = 1
        set(pivotAxis) {
            if (field == pivotAxis) return
            field = pivotAxis
            this.update()
        }

    private val tick: EventListener<Event> = EventListener<Event> {
        this.tick()
    }
    private val myTimer: DelayTimer

    /**
     * The object is selected before the timer exists, which works because selectDob never touches
     * the timer. No update runs here, so the matrix stays at its created state until the first
     * tick or setDob.
     */
    constructor(dob: DisplayObject? = null) {
        if (dob != null) {
            selectDob(dob)
        }
        val timer = DelayTimer(33)
        myTimer = timer
        timer.dispatcher.add(tick)
    }

    private fun selectDob(value: DisplayObject) {
        // Before switching, the previous object gets back the position and size recorded when it
        // was selected.
        if (myDob != null && myDob === value) return
        myDob?.apply {
            x = myLocation!!.x
            y = myLocation!!.y
            DisplayUtil.setWidthOf(this, mySize.x)
            DisplayUtil.setHeightOf(this, mySize.y)
        }
        myDob = value
        // A fresh matrix takes over placement, so the object's x, y and bounds are saved here for
        // update to rebuild from.
        value.customMatrix = TransformMatrix.create()
        val location = MutablePoint(value.x, value.y)
        myLocation = location
        DisplayUtil.getTotalBounds(value, mySize)
    }

    private fun update() {
        val dob = myDob ?: return
        val matrix = checkNotNull(dob.customMatrix)
        val pivotAxis = pivotAxis
        // The door is squeezed horizontally around its hinge side to imitate the swing
        if (pivotAxis == 1) {
            TransformMatrix.reset(matrix)
            TransformMatrix.translate(matrix, 0f, 0f)
            // Example: angle 45 gives scale -((45 - 90) / 90) = 0.5, half width. Angle 135 gives
            // -0.5, which is mirrored.
            TransformMatrix.scale(matrix, -((myAngle - 90.0f) / 90.0f), 1.0f)
            val location = myLocation!!
            TransformMatrix.translate(matrix, location.x - dob.pivotX, location.y - dob.pivotY)
        } else if (pivotAxis == 2) {
            TransformMatrix.reset(matrix)
            // Shifting by the width before scaling and adding it back afterwards makes the right
            // edge the fixed point.
            TransformMatrix.translate(matrix, -mySize.x, 0.0f)
            TransformMatrix.scale(matrix, -((myAngle - 90.0f) / 90.0f), 1.0f)
            val location = myLocation!!
            TransformMatrix.translate(matrix, location.x + mySize.x - dob.pivotX, location.y - dob.pivotY)
        }
        dob.customMatrixUpdated()
    }

    fun close() {
        // Returns at once when the door is already at or below the limit, so a close at rest never
        // starts the timer.
        if (myAngle <= minAngle) return
        myTargetAngle = minAngle
        myTimer.start()
    }

    fun dispose() {
        myTimer.dispatcher.remove(tick)
        myTimer.stop()
    }

    fun isOpen(): Boolean {
        // Any angle above minAngle counts as open, including partway through closing.
        return myAngle > minAngle
    }

    fun open() {
        if (myAngle >= maxAngle) return
        myTargetAngle = maxAngle
        myTimer.start()
    }

    fun setDob(value: DisplayObject) {
        if (myDob != null && myDob === value) return
        selectDob(value)
        update()
    }

    fun setPlay(value: Boolean) {
        myTimer.play = value
    }

    fun tick() {
        val millis = myTimer.elapsed()
        val d = mySpeedAnglePerSecond * millis / 1000.0f
        if (myTargetAngle > myAngle) {
            myAngle += d
            // Overshoot is clamped to the target and the timer stops, so the door settles exactly
            // on the limit.
            if (myAngle > myTargetAngle) {
                myTimer.stop()
                myAngle = myTargetAngle
            }
        } else if (myTargetAngle < myAngle) {
            myAngle -= d
            if (myAngle < myTargetAngle) {
                myTimer.stop()
                myAngle = myTargetAngle
            }
        } else {
            // Reached when a tick arrives with the angle already equal to the target.
            myTimer.stop()
        }
        update()
    }

    companion object {
        const val LEFT = 1
        const val RIGHT = 2
    }
}
