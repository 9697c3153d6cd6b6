/*
 * Holds one mast's sway state: its rest Y, phase angle, rotation amplitude in degrees and phase
 * step.
 */
package seaside

import rs.lib.mp.pixi.DisplayObject

class MastItem(val dob: DisplayObject) {
	var baseY = 0f
	var angle = 0f
	var amplitude = 0f
	var angularSpeed = 0f
}
