package geomap

import geo.GeoPoint

/**
 * What a map marker shows and where: a drawable resource, or a bitmap, at a position.
 */
class MarkerOptions(
    val resourceId: Int,
    val position: GeoPoint,
    val alpha: Float = 1f
) {
    var title: String? = null

    /**
     * An android.graphics.Bitmap for bitmap markers; null for resource markers.
     */
    var bitmap: Any? = null
}
