package maps

/**
 * The map's gesture and control switches.
 */
interface UiSettingsProvider {
    var zoomControlsEnabled: Boolean

    var rotateGesturesEnabled: Boolean
}
