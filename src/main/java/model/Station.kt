package model

import items.TextItem

/**
 * A weather station row: where it is (region, title, distance in km, NaN when unknown), its latest
 * weather when known, and whether it is available to the user or only in the full version (promo).
 */
class Station(title: String?, @JvmField val region: String?) : TextItem(title) {
    /** The station's latest weather: its text and the icon's offset in the weather icon set. */
    class Weather(@JvmField val condition: String?, @JvmField val iconIndex: Int)

    @JvmField
    var weather: Weather? = null

    @JvmField
    var distance = Float.NaN

    @JvmField
    var isTitleBold = false

    @JvmField
    var isPromo = false

    @JvmField
    var isAvailable = true

    init {
        type = ItemType.TYPE_STATION
    }
}
