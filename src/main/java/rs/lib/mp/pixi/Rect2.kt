/*
 * Holds a float rectangle with derived edges and area, inclusive point tests, copying and tolerant
 * comparison; width and height are open so subclasses can intercept every assignment.
 */
package rs.lib.mp.pixi

open class Rect2(var x: Float = 0f, var y: Float = 0f, width: Float = 0f, height: Float = 0f) {
	open var width: Float = 0f
	open var height: Float = 0f

	val area: Float get() = width * height
	val bottom: Float get() = y + height
	val right: Float get() = x + width

	var pivotX = 0f
	var pivotY = 0f

	init {
		// assigned through the overridable setters
		this.width = width
		this.height = height
	}

	/**
	 * All four edges count as inside: for x 0 and width 10, both 0 and 10 pass; a negative width
	 * or height matches no point.
	 */
	fun contains(px: Float, py: Float): Boolean {
		return px in x..(x + width) && py >= y && py <= (y + height)
	}

	fun set(rect: Rect2) {
		x = rect.x
		y = rect.y
		width = rect.width
		height = rect.height
	}

	/**
	 * Each field may differ by up to 0.001; pivotX and pivotY are ignored here and in set.
	 */
	fun isSameAs(rect: Rect2): Boolean {
		if (kotlin.math.abs(x - rect.x) > 0.001) return false
		if (kotlin.math.abs(y - rect.y) > 0.001) return false
		if (kotlin.math.abs(width - rect.width) > 0.001) return false
		return kotlin.math.abs(height - rect.height) < 0.001
	}

	fun setBounds(x: Float, y: Float, width: Float, height: Float) {
		this.x = x
		this.y = y
		this.width = width
		this.height = height
	}

	override fun toString(): String {
		return "x=$x, y=$y, width=$width, height=$height"
	}
}
