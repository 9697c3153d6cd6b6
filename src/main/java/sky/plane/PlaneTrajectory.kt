/*
 * Picks a random straight flight segment inside the box. The angle is either a fixed Float or a
 * FloatRange sampled on each call. About 30% of flights start on the top edge, heading right from
 * the left half or left from the right half. The rest start at the left or right edge and either
 * descend or climb. The end point is clipped along the angle, and both y values are shifted by the
 * box's y.
 */
package sky.plane

import app.bridge.FloatRange
import geom.Segment
import kotlin.math.tan
import rand.Random2
import random.MathUtil

class PlaneTrajectory(private val box: PlaneBox) {
  /**
   * Holds a Float or a FloatRange.
   */
  private var angle: Any = 5

  fun computeBounds(): Segment  {
    val width = box.getWidth()
    val height = box.getHeight()

    val constAngle = this.angle
    var planeAngle = if (constAngle is FloatRange)
        MathUtil.randomBetween(constAngle.start, constAngle.end)
    else
        constAngle as Float

    val rnd = Random2.Default

    var x0:Float
    var x1:Float = width
    var y0:Float
    var y1:Float = height
    if (rnd.nextFloat() < .3f) {
      // start at a random point of the top edge
      x0 = rnd.nextFloat()*width
      if (!(x0 < width/2f)) { // left flight
        // Mirrors the angle across 90 degrees so the flight heads left; for example, 3 becomes
        // 177.
        planeAngle += (90f - planeAngle)*2
        x1 = 0f
      }
      y0 = 0f
    } else {
      // left or right plane arrived
      if (rnd.nextFloat() < .5f) {
        x0 = 0f
      } else {
        planeAngle += (90f - planeAngle)*2
        x0 = width
        x1 = 0f
      }

      // down flight
      if (rnd.nextFloat() < .5f) {
        y0 = MathUtil.randomBetween(0f, Math.max(0f, height - (width * tan(Math.PI * 5 / 180)).toFloat()))
      } else { // up flight
        // Negating the angle points the flight upward.
        planeAngle = -planeAngle
        val minY = (width / 2f * tan(Math.PI * 5 / 180)).toFloat()
        y0 = MathUtil.randomBetween(minY, Math.max(minY, height))
      }
    }

    // clip the end point to the box along the flight angle
    var k = tan(Math.PI.toDouble() *planeAngle/180).toFloat()
    if (k != 0f) {
      if ((x1 - x0)*k < (y1 - y0)) y1 = y0 + (x1 - x0) * k
      else x1 = x0 + (y1 - y0) * (1/k)
    } else y1 = y0 + (x1 - x0)*k

    y0 -= box.getY()
    y1 -= box.getY()

    return Segment(x0, y0, x1, y1)
  }

  fun setAngle(v:Any) {
    this.angle = v
  }

}
