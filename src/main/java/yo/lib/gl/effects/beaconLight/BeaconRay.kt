package yo.lib.gl.effects.beaconLight

import rs.lib.mp.pixi.TextureBitmap
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

internal class BeaconRay(private val image: TextureBitmap) {
    private var vectorScale = 1f
    private var angle = 0f
    private var rayLength = 400f
    private var rayFarHeight = 70f
    private var rayNearHeight = 5f

    private fun update() {
        val pt = getVertexPositions(angle, rayLength, rayNearHeight, rayFarHeight)
        // The ray is hidden when its far end lies within 2 units of the origin in x, as at angles
        // 0 and 180.
        image.setVisible(abs(pt[0]) > 2)
        // The near-edge corners use the near heights and the far-edge corners the far heights, and
        // x spans from the near edge to the far end.
        image.setCorner(0, XOFF * vectorScale, (pt[2] + YOFF) * vectorScale)
        image.setCorner(1, (pt[0] + XOFF) * vectorScale, (pt[3] + YOFF) * vectorScale)
        image.setCorner(2, (pt[0] + XOFF) * vectorScale, (pt[4] + YOFF) * vectorScale)
        image.setCorner(3, XOFF * vectorScale, (pt[1] + YOFF) * vectorScale)
    }

    fun getVectorScale(): Float {
        return vectorScale
    }

    fun setAngle(angle: Float) {
        this.angle = angle
        update()
    }

    fun setRayFarHeight(value: Float) {
        rayFarHeight = value
        update()
    }

    fun setRayLength(value: Float) {
        rayLength = value
        update()
    }

    fun setRayNearHeight(value: Float) {
        rayNearHeight = value
        update()
    }

    fun setVectorScale(x: Float) {
        // This does not call update, so it takes effect on the next setter that does.
        vectorScale = x
    }

    companion object {
        /** Where the ray starts, in vector units from the lamp's origin: the lamp's centre. */
        private const val XOFF = 0f
        private const val YOFF = 0f

        // Perspective projection of the ray: the near edge stays at the origin, the far edge turns with the angle
        fun getVertexPositions(angle: Float, length: Float, nearHeight: Float, farHeight: Float): FloatArray {
            // At angle 0 the ray points at the viewer: a is -90°, so depthFar is 800 minus length
            // and xfar is 0. At 90, depthFar is 800 and xfar is -250 for length 400.
            val a = ((-90 - angle) * Math.PI / 180).toFloat()
            val cosa = cos(a.toDouble())
            val sina = sin(a.toDouble())
            val heightNear = nearHeight
            val heightFar = farHeight
            val lengthFar = length
            // Focal length and near depth are both 500, and depthFar stays positive only while
            // length is under 800.
            val depthFar = (sina * lengthFar + 100 + 200).toFloat() + 500
            val depthNear = 0 + 500f
            val xfar = (cosa * lengthFar).toFloat() * 500 / depthFar
            val ynear1 = (0 + heightNear / 2) * 500 / depthNear
            val ynear2 = (0 - heightNear / 2) * 500 / depthNear
            val yfar1 = (0 - heightFar / 2) * 500 / depthFar
            val yfar2 = (0 + heightFar / 2) * 500 / depthFar
            // The result is [xfar, +near/2, -near/2, -far/2, +far/2], each scaled by 500 divided
            // by its depth.
            return floatArrayOf(xfar, ynear1, ynear2, yfar1, yfar2)
        }
    }
}
