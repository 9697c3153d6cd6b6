/*
 * Inserts the lights layer directly above the building object in the same parent and gives it the
 * object's position; dispose detaches and disposes that layer.
 */
package yo.lib.gl.effects.building

import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.effects.building.lights.BuildingLights

class Building(var dob: DisplayObject, var lights: BuildingLights) {

    init {
        val parent = dob.requireParent()
        val index = parent.children.indexOf(dob)
        parent.addChildAt(lights, index + 1)
        lights.x = dob.x
        lights.y = dob.y
        lights.name = "lights_" + dob.name
    }

    fun dispose() {
        dob.requireParent().removeChild(lights)
        lights.dispose()
    }
}
