/*
 * A rotating beacon made of a lamp image and a ray image, with the ray's geometry handled by
 * BeaconRay. Each tick advances the angle and recomputes the lamp's fade; updateLight then applies
 * ctv to both images, with the lamp's fourth component scaled by that fade.
 */
package yo.lib.gl.effects.beaconLight

import app.bridge.BuildFlags
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureBitmap
import kotlin.math.cos

class BeaconLight(private val lampImage: TextureBitmap, private val rayImage: TextureBitmap) : DisplayObjectContainer() {
    /**
     * After changing ctv, call ctvUpdated so the images pick up the change.
     */
    @JvmField
    var ctv = ColorTransform.create()
    private val rayLight: BeaconRay
    private var angle = 0f
    private var lampAlpha = 1f
    private var angleDelta = 1.7f

    init {
        setInteractive(false)
        rayLight = BeaconRay(rayImage)
        addChild(rayImage)
        rayLight.setAngle(angle)
        addChild(rayImage)
        addChild(lampImage)
    }

    override fun doDispose() {
    }

    private fun updateLight() {
        // Works on the stage's shared temporary transform so ctv itself is left unscaled for the
        // ray.
        val tmp = Stage.getInstance().tempColorTransform
        ColorTransform.copy(ctv, tmp)
        tmp[3] *= lampAlpha
        lampImage.setColorTransform(tmp)
        rayImage.setColorTransform(ctv)
    }

    fun ctvUpdated() {
        updateLight()
    }

    fun setAngle(angle: Float) {
        this.angle = angle
        rayLight.setAngle(angle)
    }

    fun setAngleDelta(angleDelta: Float) {
        this.angleDelta = angleDelta
    }

    fun setRayLength(length: Float) {
        rayLight.setRayLength(length)
    }

    fun setVectorScale(x: Float) {
        rayLight.setVectorScale(x)
    }

    fun tick(deltaTimeMs: Long) {
        // Degrees advance by angleDelta per 20 ms: at 1.7 with a time divisor of 1, a 40 ms tick
        // adds 3.4.
        val newAngle = angle + angleDelta * deltaTimeMs / 20 / BuildFlags.timeDivisor
        setAngle(if (newAngle > 360) 0f else newAngle)
        lampAlpha = 0f
        // The lamp is lit only while the angle is within 90 degrees of 0 (60 degrees gives 0.5);
        // otherwise its fade is 0.
        if (angle < 90 || angle > 270) lampAlpha = cos(angle * Math.PI / 180).toFloat()
        updateLight()
    }

    companion object {
        const val LAMP_ID = "BeaconLight_Lamp"
        const val RAY_ID = "BeaconLight_Ray"
    }
}
