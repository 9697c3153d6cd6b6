/*
 * Groups count Lantern parts named "lantern1" through "lanternN" at one distance and shares a wind
 * force among them. The force is computed from the wind model on attach and on every wind change,
 * then cached. After each change, every Lantern child is told to re-read the cached value.
 */
package yo.lib.gl.town.lantern

import wind.WindModel
import rs.lib.mp.pixi.DisplayObjectContainer
import physics.WindUtil
import yo.lib.mp.gl.landscape.core.LandscapePart

class Lanterns(count: Int, distance:Float, private val windModel: WindModel) : LandscapePart() {
    private var lanternWindForce: Float = 0f
    private var nightLightMask: DisplayObjectContainer? = null

    init {
        this.distance = distance
        var i = 0
        while (i < count) {
            val number = ++i
            val component = Lantern(distance, "lantern" + number)
            add(component)
        }
    }

    private fun computeLanternWindForce(): Float {
        var windSpeed = this.windModel.speed
        // Clamps speed to [-8, 8] before scaling: 12 becomes 8, -10 becomes -8, 5 stays 5.
        if (Math.abs(windSpeed) > 8) {
            if (windSpeed > 0) {
                windSpeed = 8f
            } else {
                windSpeed = -8f
            }
        }
        return WindUtil.scale(windSpeed, 3f)
    }

    /**
     * The event value is ignored; the force is recomputed from the model itself.
     */
    internal fun onWindSpeedChange(value: Any?) {
        lanternWindForce = computeLanternWindForce()
        var size = children.size
        for (i in 0..size - 1) {
            val m = children.get(i)
            if (m is Lantern) {
                m.onWindSpeedChange()
            }
        }
    }


    override fun doAttach() {
        lanternWindForce = computeLanternWindForce()
        this.windModel.onChange.addLambda(this::onWindSpeedChange)
    }

    override fun doDetach() {
        // Removal works because bound references to the same function on the same receiver compare
        // equal.
        this.windModel.onChange.removeLambda(this::onWindSpeedChange)
    }

    fun getLanternWindForce(): Float {
        return lanternWindForce
    }

    fun getLanternAtIndex(i: Int): Lantern {
        return children.get(i) as Lantern
    }

    public fun getNightLightMask(): DisplayObjectContainer? {
        return nightLightMask
    }

    public fun setNightLightMask(value: DisplayObjectContainer?) {
        nightLightMask = value
    }


}
