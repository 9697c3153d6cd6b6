/*
 * Holds one landscape point whose fields all start as NaN, so any value not set by the xyz or xz
 * factories stays NaN; xz leaves y and scale unset.
 */
package yo.lib.gl.stage.landscape

class LandscapePoint {
    @JvmField
    var x = Float.NaN
    @JvmField
    var y = Float.NaN
    @JvmField
    var z = Float.NaN
    var scale = Float.NaN

    companion object {
        @JvmStatic
        fun xyz(x: Float, y: Float, z: Float): LandscapePoint {
            val point = LandscapePoint()
            point.x = x
            point.y = y
            point.z = z
            return point
        }

        @JvmStatic
        fun xz(x: Float, z: Float): LandscapePoint {
            val p = LandscapePoint()
            p.x = x
            p.z = z
            return p
        }
    }
}
