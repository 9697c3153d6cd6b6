package projection

import rs.lib.mp.event.Signal

/**
 * Perspective for 2d actors placed at a depth z: points shrink towards the vanishing point
 * (centerX, eyeY) by distance / (distance + z), and sprites scale by scale times that factor.
 * While disabled the factor is 1. Every change fires onChange.
 */
class Projector {
    @JvmField
    val onChange = Signal<Any?>()

    var scale = 1f
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(null)
        }
    private var distance = 1000f

    /**
     * Focal length in pixels: the depth at which a point shrinks to half.
     */
    val focalLength: Float
        get() = distance

    /**
     * Pixels that one metre of depth stands for; NaN until the landscape sets it.
     */
    var pixelsPerMeter = Float.NaN

    fun dispose() {
        onChange.clear()
    }
    private var enabled = true
    private var centerX = 0f
    private var eyeY = 0f
    private var offsetX = 0f

    fun setDistance(value: Float) {
        distance = value
        onChange.dispatch(null)
    }

    fun setEnabled(value: Boolean) {
        enabled = value
        onChange.dispatch(null)
    }

    fun setCenterX(value: Float) {
        centerX = value
        onChange.dispatch(null)
    }

    fun setEyeY(value: Float) {
        eyeY = value
        onChange.dispatch(null)
    }

    /**
     * Shifts every projected x by [value] pixels, so the scene can be framed off its centre.
     */
    fun setOffsetX(value: Float) {
        offsetX = value
        onChange.dispatch(null)
    }

    /**
     * Camera distance in front of depth 0; it is the focal length [focalLength].
     */
    fun setCameraZ(value: Float) {
        setDistance(value)
    }

    /**
     * Depth of the nearest actors, where the distance tint starts.
     */
    fun setNear(value: Float) {
        nearZ = value
        onChange.dispatch(null)
    }

    fun setFar(value: Float) {
        farZ = value
        onChange.dispatch(null)
    }

    private fun depthFactor(z: Float): Float = if (enabled) distance / (distance + z) else 1f

    fun scaleAt(z: Float): Float = scale * depthFactor(z)

    fun projectX(x: Float, z: Float): Float = centerX + offsetX + (x - centerX) * depthFactor(z)

    fun projectY(y: Float, z: Float): Float = eyeY + (y - eyeY) * depthFactor(z)

    fun unprojectX(screenX: Float, z: Float): Float = centerX + (screenX - offsetX - centerX) / depthFactor(z)

    fun unprojectY(screenY: Float, z: Float): Float = eyeY + (screenY - eyeY) / depthFactor(z)

    /**
     * World y of the point seen at [screenY] at depth [z].
     */
    fun toWorldY(screenY: Float, z: Float): Float = unprojectY(screenY, z)

    /**
     * Depth at which the ground (world y 0) is seen at [screenY], farZ at or beyond the horizon.
     * While disabled (a flat street scene) the depth is the ground line's screen y itself.
     */
    fun toZ(screenY: Float): Float {
        if (!enabled || eyeY == 0f) return screenY
        val d = 1f - screenY / eyeY
        if (d <= 0f) return farZ
        return distance / d - distance
    }

    /**
     * Depth beyond which actors take the full distance tint; depth over farZ is the tint ratio.
     */
    var farZ = 1000f

    /**
     * Depth of the nearest actors; 0 unless the landscape sets it.
     */
    var nearZ = 0f
        private set

    /**
     * The landscape's vanishing point (x1, y1), where the street runs off to, and a second point
     * (x2, y2) of the ground line; the first centres the projection.
     */
    fun setPoints(x1: Float, y1: Float, x2: Float, y2: Float) {
        centerX = x1
        eyeY = y1
        groundX = x2
        groundY = y2
        onChange.dispatch(null)
    }

    var groundX = Float.NaN
        private set
    var groundY = Float.NaN
        private set
}
