package elrolin

import town.CafeHousePart
import town.LivingHousePart
import town.ShopHousePart
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The houses along the town's main street whose doors the street life uses, each attached to the
 * sprite of its name.
 */
class TownParts {
    val pizza = ShopHousePart("pizza", HOUSE_DISTANCE)
    val house2 = LivingHousePart("house2", HOUSE_DISTANCE)
    val cafe1 = CafeHousePart("cafe1", HOUSE_DISTANCE)
    val cafe2 = CafeHousePart("cafe2", HOUSE_DISTANCE)
    val fineFoods = ShopHousePart("fineFoods", HOUSE_DISTANCE)
    val shoes = ShopHousePart("shoes", HOUSE_DISTANCE)

    fun addTo(parent: LandscapePart) {
        parent.add(pizza)
        parent.add(house2)
        parent.add(cafe1)
        parent.add(cafe2)
        parent.add(fineFoods)
        parent.add(shoes)
    }

    companion object {
        private const val HOUSE_DISTANCE = 400f
    }
}
