/*
 * Places one egg of the egg hunt into the front land ground when the part attaches. Detaching does
 * nothing, so the egg view stays where it was put.
 */
package app.landscape.parts

import egghunt.EggItem
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import yo.lib.mp.gl.landscape.core.LandscapePart

class EggHuntPart : LandscapePart() {
    override fun doAttach() {
        val eggHunt = context.eggHunt
        val vectorScale = vectorScale
        // The cast relies on FrontLand's ground_mc already being a container in the landscape, so
        // this part has to attach after FrontLand.
        val parentMc = DisplayUtil.findByPath(container, "frontLand_mc/ground_mc") as DisplayObjectContainer

        val egg = eggHunt.getEgg(2)
        val eggView = EggItem(egg, view)
        eggView.place(parentMc, 503.7f, 891.35f)
        eggView.setScale(vectorScale * 0.65f)
        eggView.rotation = 0f
        eggView.distance = 200f
        // Index 0 puts the egg behind every other child of the ground.
        parentMc.addChildAt(eggView, 0)
    }

    override fun doDetach() {}
}
