/*
 * A lane of a street at depths z1 to z2 with a direction and optional points of interest. A NaN z2
 * makes the lane flat at z1, and street must be assigned before it is read.
 */
package yo.lib.gl.town.street

class StreetLane @JvmOverloads constructor(direction: Int, z1: Float, z2: Float = Float.NaN) {

    var z1: Float = 0f

    var z2: Float = 0f

    var direction: Int = 0

    lateinit var street: Street

    @JvmField
    var pois: List<StreetLocation>? = null

    init {
        this.direction = direction

        this.z1 = z1
        this.z2 = if (z2.isNaN()) z1 else z2
    }

}
