package sky

import gradient.GradientControlPoint
import rs.lib.mp.interpolator.InterpolationPoint
import rs.lib.mp.interpolator.Interpolator2

/**
 * The sky's vertical gradient (position 0 at the top, 255 at the horizon) by sun altitude in
 * degrees. Between two altitudes the stops are blended; each lookup returns new stops, which the
 * caller may change.
 */
class SkyInterpolator : Interpolator2(TABLE) {
    override fun doInterpolate(fraction: Float, y1: Any, y2: Any): Any {
        @Suppress("UNCHECKED_CAST")
        val a = y1 as ArrayList<GradientControlPoint>
        @Suppress("UNCHECKED_CAST")
        val b = y2 as ArrayList<GradientControlPoint>
        val result = ArrayList<GradientControlPoint>(a.size)
        for (i in a.indices) {
            val p = a[i]
            val q = b[i]
            result.add(
                GradientControlPoint(
                    rs.lib.mp.color.ColorUtil.mix(p.color, q.color, fraction),
                    p.position + (q.position - p.position) * fraction,
                    p.alpha + (q.alpha - p.alpha) * fraction
                )
            )
        }
        return result
    }

    companion object {
        private fun stops(top: Int, middle: Int, horizon: Int): ArrayList<GradientControlPoint> = arrayListOf(
            GradientControlPoint(top, 0f, 1f),
            GradientControlPoint(middle, 160f, 1f),
            GradientControlPoint(horizon, 255f, 1f)
        )

        // The end points lie beyond any altitude, so every lookup blends and returns new stops.
        private val TABLE = arrayOf(
            InterpolationPoint(-1000f, stops(0x02040c, 0x060b1c, 0x0c1428)),
            InterpolationPoint(-18f, stops(0x02040c, 0x060b1c, 0x0c1428)),
            InterpolationPoint(-10f, stops(0x050a1e, 0x0e1836, 0x1e2a4e)),
            InterpolationPoint(-6f, stops(0x0b1738, 0x24345e, 0x4a4a6e)),
            InterpolationPoint(-2f, stops(0x1c3262, 0x5a5a86, 0xc07a6a)),
            InterpolationPoint(0f, stops(0x28508e, 0x7c8cb4, 0xf0a060)),
            InterpolationPoint(3f, stops(0x3264a8, 0x94b4dc, 0xf4c890)),
            InterpolationPoint(10f, stops(0x3a78c0, 0x86b4e4, 0xc8dcf0)),
            InterpolationPoint(30f, stops(0x2e6cc0, 0x6ea6e2, 0xbcd8f2)),
            InterpolationPoint(1000f, stops(0x2e6cc0, 0x6ea6e2, 0xbcd8f2))
        )
    }
}
