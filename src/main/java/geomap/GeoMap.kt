/*
 * Declares the one surface through which the radar drives a map: state to read (camera,
 * projection, visible region, zoom limits, availability flags), listeners for clicks and camera
 * moves, and calls that move the camera, load a style and add markers or tile overlays.
 */
package geomap

import app.tileoverlay.YoTileOverlayOptions
import geo.GeoPoint
import geo.MapProjection
import mapapi.YoCameraPosition
import mapapi.YoVisibleRegion
import maps.MarkerHandle
import maps.UiSettingsProvider
import presenter.ActivityPresenter
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import tileapi.YoTileOverlay

/**
 * The map that the radar shows, as the host's map SDK gives it. Members that read the map are
 * usable only after [onMapReady] has fired.
 */
interface GeoMap : ActivityPresenter {
    val isInvisibleOverlayTileLoadAllowed: Boolean
    val applyTransparencyToTiles: Boolean
    val isMapServiceAvailable: Boolean
    val supportsSettingMinMaxZoom: Boolean
    val uISettings: UiSettingsProvider
    val cameraPosition: YoCameraPosition
    val mapProjection: MapProjection
    var maxZoom: Int
    var minZoom: Int
    val visibleRegion: YoVisibleRegion
    val onMapReady: Signal<Boolean>

    fun onStart()
    fun onStop()
    /**
     * Each listener parameter is nullable, so null can be passed in place of a listener.
     */
    fun setOnMapClickListener(listener: ((GeoPoint) -> Unit)?)
    fun setOnMarkerClickListener(listener: ((MarkerHandle) -> Boolean)?)
    fun setOnCameraChangeListener(listener: EventListener<YoCameraPosition>?)
    fun dispose()
    fun showErrorDialog()
    fun loadStyle(resourceId: Int)
    fun moveCamera(target: GeoPoint, zoom: Float, animate: Boolean)
    fun moveCamera(target: GeoPoint, zoom: Int)
    fun createMapAndLoadAsync(viewId: Int)
    /**
     * Both take MarkerOptions, whose bitmap is set for bitmap markers and null for resource
     * markers; the returned handle is the type that the marker click listener receives.
     */
    fun addMarkerFromBitmap(markerOptions: MarkerOptions): MarkerHandle
    fun addMarkerFromResource(markerOptions: MarkerOptions): MarkerHandle
    fun addTileOverlay(tileOverlayOptions: YoTileOverlayOptions): YoTileOverlay
}
