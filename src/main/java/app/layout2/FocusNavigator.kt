/*
 * Moves key focus among registered controls with D-pad keys by comparing their global rectangles.
 * onKeyEvent passes key-down presses of codes 19 to 22 to moveFocus, which scores each visible
 * control by its edge gap in the pressed direction and turns key listening on for the nearest. The
 * focusedControl_ setter switches listening off on the old control and dispatches
 * focusedControlSignal.
 */
package app.layout2

import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.Rect2

/**
* Spatial D-pad navigation across registered controls.
* For an arrow key it picks the nearest visible control in that direction by comparing
* global rectangles, then focuses it.
*/
class FocusNavigator(host: UiManager): NavigatorBase(host) {
	/**
	 * Kept in registration order, so the first entry is chosen when nothing has focus yet.
	 */
	private val controls = ArrayList<RsControl>();
	private var focusedControl: RsControl? = null;

	private fun moveFocus(keyCode: Int) {
		if(controls.size == 0) return;
		val currentFocused = focusedControl;
		// With nothing focused, controls[0] is stored in the backing field directly, so no
		// direction is used and focusedControlSignal is not dispatched.
		if(currentFocused == null) {
			val first = controls[0];
			focusedControl = first;
			first.isKeyListening = true;
			return;
		}
		val nextX: Int;
		val nextY: Int;
		// D-pad key codes: 19 up, 20 down, 21 left, 22 right
		when(keyCode) {
			19 -> { nextX = 0; nextY = -1; }
			20 -> { nextX = 0; nextY = 1; }
			21 -> { nextX = -1; nextY = 0; }
			22 -> { nextX = 1; nextY = 0; }
			else -> {
				nextX = 0;
				nextY = 0;
			}
		}

		val currentGlobalRect = Rect2();
		currentGlobalRect.setBounds(0f, 0f, currentFocused.width, currentFocused.height);
		currentFocused.rectLocalToGlobal(currentGlobalRect, currentGlobalRect);
		// This sentinel stays unbeaten unless a direction branch below gives a smaller distance.
		var bestDistance = Long.MAX_VALUE.toFloat();
		var bestControl: RsControl? = null;
		val tempRect = Rect2();
		val size = controls.size;
		for(i in 0 until size) {
			val control = controls[i];
			if (!control.isVisible()) continue;
			if (DisplayUtil.isDescendantOf(control, focusedControl)) continue;
			tempRect.setBounds(0f, 0f, control.width, control.height);
			control.rectLocalToGlobal(tempRect, tempRect);
			var distance = Long.MAX_VALUE.toFloat();
			// Distance is the gap between facing edges; for example, moving right from a rectangle
			// whose right edge is at 100 to one starting at x=130 gives 30.
			if (nextX == 1 && tempRect.x > currentGlobalRect.x && tempRect.bottom > currentGlobalRect.y) distance = tempRect.x - currentGlobalRect.right;
            else if (nextX == -1 && tempRect.right < currentGlobalRect.right) distance = currentGlobalRect.x - tempRect.right;
            else if (nextY == 1 && tempRect.y > currentGlobalRect.y) distance = tempRect.y - currentGlobalRect.bottom;
            else if (nextY == -1 && tempRect.bottom < currentGlobalRect.bottom) distance = currentGlobalRect.y - tempRect.bottom;
			if (distance < bestDistance) {
				bestControl = control;
				bestDistance = distance;
			}
		}

		// When no control lies that way, only a left press calls notifyFocusChanged.
		if(bestControl == null) {
			if(keyCode == 21) notifyFocusChanged();
			return;
		}
		bestControl.isKeyListening = true
	}
	    override fun clear() { controls.clear(); }

	    override fun notifyFocusChanged() { focusChangedSignal.dispatch(null); }


	var focusedControl_: RsControl?
	    get() = focusedControl;
	    set(value) {
	        val oldFocused = focusedControl;
	        // Setting the same control again does nothing and dispatches no signal.
	        if(oldFocused == value) return;
	        if(oldFocused != null) {
	            focusedControl = null;
	            oldFocused.isKeyListening = false;
	        }
	        focusedControl = value;
	        focusedControlSignal.dispatch(null);
	    }

	fun registerControl(c: RsControl, value: Boolean) {
		if(value) controls.add(c)
		else controls.remove(c);
	}

	fun onKeyEvent(e: KeyEvent2): Boolean {
	    val keyCode = e.keyCode;
	    // Only action 0 is handled, and a true result marks the key as consumed.
	    if(e.action == 0) {
	        when(keyCode) {
	            19, 20, 21, 22 -> {
	                moveFocus(keyCode);
	                return true;
	            }
	        }
	    }
	    return false;
	}

}
