package mapapi

import geo.GeoPoint
import geo.VisibleRegion2

/**
 * The part of the globe the map shows: its bounding box and its four corners.
 */
class YoVisibleRegion(
    val bounds: VisibleRegion2,
    val farRight: GeoPoint,
    val nearRight: GeoPoint,
    val nearLeft: GeoPoint,
    val farLeft: GeoPoint
)
