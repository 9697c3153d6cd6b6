/*
 * Exposes the map's zoom-control and rotate-gesture toggles through UiSettingsProvider. It keeps
 * no state of its own: every get and set goes straight to the live map's uiSettings.
 */
package yo.host.map

import maps.UiSettingsProvider

class UiSettingsAdapter(private val yoGoogleMap: YoGoogleMap) : UiSettingsProvider {
    override var zoomControlsEnabled: Boolean
        get() = yoGoogleMap.map.uiSettings.isZoomControlsEnabled
        set(value) {
            yoGoogleMap.map.uiSettings.isZoomControlsEnabled = value
        }

    override var rotateGesturesEnabled: Boolean
        get() = yoGoogleMap.map.uiSettings.isRotateGesturesEnabled
        set(value) {
            yoGoogleMap.map.uiSettings.isRotateGesturesEnabled = value
        }
}
