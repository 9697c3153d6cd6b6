/*
 * Pointer sample with a timestamp, a position, and deltas filled in by its owner.
 */
package tooltip

import rs.lib.mp.pixi.MutablePoint

internal class MotionSample {
	/**
	 * ms
	 */
	var time: Long
	var point: MutablePoint
	var deltaX = 0f
	var deltaY = 0f

	constructor(time: Long, point: MutablePoint) {
		this.time = time
		this.point = point
	}
}
