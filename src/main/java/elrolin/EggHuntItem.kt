/*
 * Places egg number 6 of the context's egg hunt as an EggItem in the "secondLine" container, at
 * 0.65 of the vector scale and distance 310.
 */
package elrolin

import egghunt.EggItem
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart

class EggHuntItem: LandscapePart() {

    override fun doAttach() {
        val eggHunt = context.eggHunt
        val vectorScale = vectorScale
        val secondLine = container.getChildByName("secondLine") as DisplayObjectContainer
        val egg = eggHunt.getEgg(6)
        val eggItem = EggItem(egg, view)
        eggItem.placeAt(secondLine, 679.85f, 850.6f)
        eggItem.scale = vectorScale * .65f
        eggItem.distance = 310f
        // Index 0 puts the egg behind every other child of "secondLine".
        secondLine.addChildAt(eggItem, 0)
    }

    override fun doDetach() {
    }
}
