/*
 * Converts Google Maps markers and Android points into the app's own MarkerHandle and ScreenPoint
 * types, and back.
 */
package yo.host.map

import maps.MarkerHandle
import geomap.ScreenPoint

import android.graphics.Point

import com.google.android.gms.maps.model.Marker

private const val LOG_TAG = "YoRadar::YoGoogleMap"

private const val TILE_SIZE = 256

/**
 * The handle wraps the Marker rather than copying it, so each call on it reads or changes that
 * same marker and visibility changes show on the map.
 */
internal fun Marker.toIMarker(): MarkerHandle {
    val markerSource = this
    return object : MarkerHandle {
        override fun getId(): String {
            return markerSource.id
        }

        override fun showBubble() {
            markerSource.showInfoWindow()
        }

        override var isVisible: Boolean
            get() = markerSource.isVisible
            set(value) {
                markerSource.isVisible = value
            }
    }
}

internal fun ScreenPoint.toPoint(): Point {
    return Point(x, y)
}

internal fun Point.toScreenPoint() : ScreenPoint {
    return ScreenPoint(x, y)
}
