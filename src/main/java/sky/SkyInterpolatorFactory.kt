/*
 * Turns the sky gradient table into color interpolation points, one point for each x entry. Each
 * point pairs that x with the color of the last stop in its gradient.
 */
package sky

import gradient.GradientControlPoint
import rs.lib.mp.interpolator.InterpolationPoint

internal object SkyInterpolatorFactory {
	/**
	 * A single source is built when the object is first used and is shared by every call.
	 */
	private val sourceInterpolator = SkyInterpolator()

	fun createInterpolators(): Array<InterpolationPoint> {
		val xVector = sourceInterpolator.xVector
		val yVector = sourceInterpolator.yVector
		val n = xVector.size
		val result = ArrayList<InterpolationPoint>()
		for (i in 0 until n) {
			// The x values are read as any Number and converted to Float.
			val x = (xVector[i] as Number).toFloat()
			val stopsList = yVector[i] as ArrayList<GradientControlPoint>
			// the color of the last control point is used
			val stop = stopsList[stopsList.size - 1]
			val color = stop.getColor()
			result.add(InterpolationPoint(x, color))
		}
		return result.toTypedArray()
	}
}
