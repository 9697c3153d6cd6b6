package app.americana

import town.scene.CafeArea
import town.scene.FirstLineHouses
import town.scene.SaleHouses
import town.scene.ShopArea
import town.scene.SmokeBasketHousePart
import town.scene.SmokeGarlandHousePart
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The houses, shop and cafe along the near street, in street order, whose doors the street life
 * uses; each part attaches to the sprite of its name.
 */
class FrontRow {
    private val firstLine = FirstLineHouses()
    private val shopArea = ShopArea()
    private val cafeArea = CafeArea()
    private val saleHouses = SaleHouses()
    val house1 = firstLine.firstLineHouse
    val house2 = SmokeGarlandHousePart("first_line_house_2", DISTANCE)
    val shop = shopArea.shop
    val cafe = cafeArea.cafe
    val house3 = SmokeBasketHousePart("first_line_house_3", DISTANCE)
    val house4 = saleHouses.houseForSale

    fun addTo(parent: LandscapePart) {
        parent.add(firstLine)
        parent.add(house2)
        parent.add(shopArea)
        parent.add(cafeArea)
        parent.add(house3)
        parent.add(saleHouses)
    }

    companion object {
        const val DISTANCE = 245f
    }
}
