/*
 * Adapts the Google Maps SDK to the GeoMap interface, converting between GeoPoint and the SDK's
 * LatLng through the companion helpers. Setup runs in order: createMapAndLoadAsync asks
 * MapsInitializer for a renderer, createMapFragment places a SupportMapFragment into the given
 * view, and loadMapAsync's callback stores the GoogleMap, installs click forwarding, sets
 * initialized and dispatches onMapReady. Nearly every other member reads the lateinit map, so
 * callers must wait for onMapReady first. Tile overlays wrap the options' provider either directly
 * or through runBlocking, and return a small YoTileOverlay wrapper.
 */
package yo.host.map

import geo.GeoPoint
import geo.VisibleRegion2
import mapapi.YoCameraPosition
import geomap.GeoMap
import maps.MarkerHandle
import geomap.MarkerOptions as GeoMarkerOptions
import geo.MapProjection
import geomap.ScreenPoint
import maps.UiSettingsProvider
import mapapi.YoVisibleRegion
import tileapi.YoTileOverlay
import app.tileoverlay.YoTileOverlayOptions
import android.app.Activity
import android.graphics.Bitmap
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider
import core.Clock
import log.Log2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * The activity must be an AppCompatActivity by the time createMapAndLoadAsync runs, because
 * createMapFragment casts it and any other Activity fails there with ClassCastException.
 */
class YoGoogleMap(
    private val activity: Activity
) : GeoMap {
    private lateinit var mapFragment: SupportMapFragment
    /**
     * Only becomes true inside the getMapAsync callback; dispose checks it so that it never reads
     * map before the SDK has delivered it.
     */
    private var initialized: Boolean = false
    /**
     * The listeners are kept here rather than on GoogleMap, so they can be set before the map
     * exists; the SDK handlers installed in loadMapAsync read them through the getters on every
     * event, so replacing them later needs no re-registration.
     */
    private var onMapClickListener: ((GeoPoint) -> Unit)? = null
    private var onMarkerClickListener: ((MarkerHandle) -> Boolean)? = null
    private var mapRenderer: MapsInitializer.Renderer? = null
    private var mapRendererInitialized = false
    override val isInvisibleOverlayTileLoadAllowed: Boolean = false
    override val applyTransparencyToTiles: Boolean = false

    internal val mainThreadScope = CoroutineScope(Dispatchers.Main)

    /**
     * Assigned only in the getMapAsync callback; any read before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var map: GoogleMap

    /**
     * Queries Play services on every read; only ConnectionResult.SUCCESS counts as available, so
     * statuses such as missing or out-of-date services give false.
     */
    override val isMapServiceAvailable: Boolean
        get() {
            val googleApiAvailability = GoogleApiAvailability.getInstance()
            val status = googleApiAvailability.isGooglePlayServicesAvailable(activity)
            return status == ConnectionResult.SUCCESS
        }

    override val supportsSettingMinMaxZoom: Boolean = true

    /**
     * Created on first access, which is when the adapter receives this instance.
     */
    override val uISettings: UiSettingsProvider by lazy {
        UiSettingsAdapter(this)
    }

    /**
     * Rebuilt from the live camera on each read, keeping only the target and zoom; bearing and
     * tilt are dropped.
     */
    override val cameraPosition: YoCameraPosition
        get() {
            val position = map.cameraPosition
            return YoCameraPosition(convertToYoLatLng(position.target), position.zoom)
        }

    /**
     * Each call goes through map.projection at call time, so conversions always reflect the
     * current camera.
     */
    override val mapProjection: MapProjection
        get() = object : MapProjection {

            override fun toScreenLocation(latLng: GeoPoint): ScreenPoint {
                return map.projection.toScreenLocation(convertToGoogleLatLng(latLng)).toScreenPoint()
            }

            override fun fromScreenLocation(point: ScreenPoint): GeoPoint {
                return convertToYoLatLng(map.projection.fromScreenLocation(point.toPoint()))
            }
        }

    /**
     * The getter truncates the SDK's float, so a max zoom of 21.5 reads as 21.
     */
    override var maxZoom: Int
        get() = map.maxZoomLevel.toInt()
        set(value) {
            Log2.info("YoRadar::YoGoogleMap", "maxZoom: $value")
            map.setMaxZoomPreference(value.toFloat())
        }

    override var minZoom: Int
        get() = map.minZoomLevel.toInt()
        set(value) {
            Log2.info("YoRadar::YoGoogleMap", "minZoom: $value")
            map.setMinZoomPreference(value.toFloat())
        }

    /**
     * The four corners are passed in the order farRight, nearRight, nearLeft, farLeft, after the
     * bounding box.
     */
    override val visibleRegion: YoVisibleRegion
        get() {
            val visibleRegion = map.projection.visibleRegion
            return YoVisibleRegion(
                convertToYoLatLngBounds(visibleRegion.latLngBounds),
                convertToYoLatLng(visibleRegion.farRight),
                convertToYoLatLng(visibleRegion.nearRight),
                convertToYoLatLng(visibleRegion.nearLeft),
                convertToYoLatLng(visibleRegion.farLeft)
            )
        }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override val onMapReady = rs.lib.mp.event.Signal<Boolean>()

    fun getOnMapClickListener(): ((GeoPoint) -> Unit)? {
        return onMapClickListener
    }

    fun getOnMarkerClickListener(): ((MarkerHandle) -> Boolean)? {
        return onMarkerClickListener
    }


    override fun setOnMapClickListener(listener: ((GeoPoint) -> Unit)?) {
        onMapClickListener = listener
    }

    override fun setOnMarkerClickListener(listener: ((MarkerHandle) -> Boolean)?) {
        onMarkerClickListener = listener
    }

    /**
     * The SDK fires the move callback repeatedly while the camera moves, and each firing reads
     * cameraPosition afresh; passing null detaches it.
     */
    override fun setOnCameraChangeListener(listener: rs.lib.mp.event.EventListener<YoCameraPosition>?) {
        if (listener == null) {
            map.setOnCameraMoveListener(null)
        } else {
            map.setOnCameraMoveListener {
                listener.onEvent(cameraPosition)
            }
        }
    }

    override fun dispose() {
        if (initialized) {
            map.setOnCameraMoveListener(null)
            map.clear()
        }
    }

    /**
     * Re-reads the availability status so the dialog matches the current problem; the request code
     * comes back to the activity when the dialog resolves.
     */
    override fun showErrorDialog() {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
        GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, status, GOOGLE_API_ERROR_DIALOG_REQUEST_CODE)
    }


    override fun loadStyle(resourceId: Int) {
        // Load the style for the map
        val mapStyleOptions = MapStyleOptions.loadRawResourceStyle(activity, resourceId)

        // Set the style for the map
        map.setMapStyle(mapStyleOptions)
    }

    /**
     * The builder starts from the current zoom, and any negative zoom leaves it unchanged: with
     * the camera at 12, zoom -1 keeps 12, while zoom 0 moves to 0.
     */
    override fun moveCamera(target: GeoPoint, zoom: Float, animate: Boolean) {
        val builder = CameraPosition.Builder().target(convertToGoogleLatLng(target)).zoom(map.cameraPosition.zoom)
        if (zoom >= 0) {
            builder.zoom(zoom)
        }
        val camPosition = builder.build()
        val camUpdate = CameraUpdateFactory.newCameraPosition(camPosition)
        if (animate) {
            map.animateCamera(camUpdate)
        } else {
            map.moveCamera(camUpdate)
        }
    }

    /**
     * Same negative-zoom rule as the float overload, but this one always moves without animation.
     */
    override fun moveCamera(target: GeoPoint, zoom: Int) {
        val builder = CameraPosition.Builder().target(convertToGoogleLatLng(target)).zoom(map.cameraPosition.zoom)
        if (zoom >= 0) {
            builder.zoom(zoom.toFloat())
        }
        val camPosition = builder.build()
        val camUpdate = CameraUpdateFactory.newCameraPosition(camPosition)
        map.moveCamera(camUpdate)
    }

    /**
     * The first branch requests the LEGACY renderer and continues only in the initializer's
     * callback, so the fragment may be created after this method returns.
     */
    override fun createMapAndLoadAsync(viewId: Int) {
        if (mapRendererInitialized.not()) {
            MapsInitializer.initialize(
                activity,
                MapsInitializer.Renderer.LEGACY
            ) { renderer ->
                Log2.info("YoRadar::YoGoogleMap", "handleMapRendererInitialized: $renderer")
                mapRenderer = renderer
                doCreateMapAndLoadAsync(viewId)
            }
        } else {
            doCreateMapAndLoadAsync(viewId)
        }
    }

    private fun doCreateMapAndLoadAsync(viewId: Int) {
        createMapFragment(viewId)
        loadMapAsync()
    }


    /**
     * commit() schedules the transaction rather than running it at once; getMapAsync can still be
     * called on the new fragment right away.
     */
    private fun createMapFragment(viewId: Int) {
        // Create map fragment
        val supportFragment = SupportMapFragment()
        (activity as AppCompatActivity).supportFragmentManager
            .beginTransaction().replace(viewId, supportFragment).commit()
        this.mapFragment = supportFragment
    }


    /**
     * Needs createMapFragment to have run, since mapFragment is lateinit. Listeners and
     * initialized are set before onMapReady is dispatched, so handlers of that signal can use the
     * whole map.
     */
    fun loadMapAsync() {
        mapFragment.getMapAsync { googleMap: GoogleMap ->
            map = googleMap
            // Set listeners

            googleMap.setOnMapClickListener { latLng: LatLng ->
                getOnMapClickListener()?.invoke(convertToYoLatLng(latLng))
            }

            // Returning false when no listener is set lets the SDK run its default marker-click
            // behaviour.
            googleMap.setOnMarkerClickListener { marker: Marker ->
                getOnMarkerClickListener()?.invoke(marker.toIMarker()) ?: false
            }

            initialized = true
            this.onMapReady.dispatch(true)
        }
    }

    /**
     * The options' bitmap must be non-null and a Bitmap: null throws IllegalStateException from
     * checkNotNull, and any other type fails the cast. Every marker is drawn with a fixed alpha of
     * 0.9.
     */
    override fun addMarkerFromBitmap(markerOptions: GeoMarkerOptions): MarkerHandle {
        val googleMapMarkerOptions: MarkerOptions = MarkerOptions()

        markerOptions.title?.let {
            googleMapMarkerOptions.title(it)
        }
        googleMapMarkerOptions.alpha(0.9f)

        googleMapMarkerOptions.position(convertToGoogleLatLng(markerOptions.position))

        val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(checkNotNull(markerOptions.bitmap) as Bitmap)
        googleMapMarkerOptions.icon(bitmapDescriptor)
        // addMarker is nullable in the SDK; a null result is turned into IllegalStateException
        // rather than a handle.
        val googleMarker: Marker = checkNotNull(map.addMarker(googleMapMarkerOptions))
        val marker = googleMarker.toIMarker()
        return marker
    }

    /**
     * Same as addMarkerFromBitmap except the icon comes from a drawable resource id.
     */
    override fun addMarkerFromResource(markerOptions: GeoMarkerOptions): MarkerHandle {
        val googleMapMarkerOptions: MarkerOptions = MarkerOptions()

        markerOptions.title?.let {
            googleMapMarkerOptions.title(it)
        }
        googleMapMarkerOptions.alpha(0.9f)

        googleMapMarkerOptions.position(convertToGoogleLatLng(markerOptions.position))

        var bitmapDescriptor = BitmapDescriptorFactory.fromResource(markerOptions.resourceId)
        googleMapMarkerOptions.icon(bitmapDescriptor)
        val googleMarker: Marker = checkNotNull(map.addMarker(googleMapMarkerOptions))
        val marker = googleMarker.toIMarker()
        return marker
    }

    override fun addTileOverlay(tileOverlayOptions: YoTileOverlayOptions): YoTileOverlay {
        Log2.debug("YoRadar::YoGoogleMap", "addTileOverlay: $tileOverlayOptions")
        val overlayOptions = TileOverlayOptions()
        overlayOptions.visible(tileOverlayOptions.visible)
        overlayOptions.transparency(tileOverlayOptions.transparency)

        // Both branches return 256×256 tiles from provider.getTile; they differ only in how that
        // call is run and in the clock check.
        val tp = if (tileOverlayOptions.workInMainThread) {
            TileProvider { x: Int, y: Int, zoom: Int ->
                // The provider thread waits until the coroutine delivers the tile
                runBlocking(
                    block = YoGoogleMapAddTileOverlayTileProviderDeferredTileClosure1x1x1(
                        tileOverlayOptions,
                        x,
                        y,
                        zoom
                    )
                )
            }
        } else {
            TileProvider { x: Int, y: Int, zoom: Int ->
                check(Clock.instance.isDisposed.not())
                Tile(
                    256,
                    256,
                    tileOverlayOptions.provider.getTile(x, y, zoom)
                )
            }
        }

        overlayOptions.tileProvider(tp)
        // The SDK returns null if the overlay cannot be added, which becomes an exception here.
        val tileOverlay = checkNotNull(map.addTileOverlay(overlayOptions))

        // The wrapper delegates removal, cache clearing and visibility straight to the SDK
        // overlay.
        return object : YoTileOverlay {
            override fun remove() {
                tileOverlay.remove()
            }

            override fun clearTileCache() {
                tileOverlay.clearTileCache()
            }

            override var isVisible: Boolean
                get() = tileOverlay.isVisible
                set(value) {
                    tileOverlay.isVisible = value
                }
        }
    }

    companion object {

        fun convertToGoogleLatLng(point: GeoPoint): LatLng {
            return LatLng(point.latitude, point.longitude)
        }

        fun convertToYoLatLng(point: LatLng): GeoPoint {
            return GeoPoint(point.latitude, point.longitude)
        }

        /**
         * Only the southwest and northeast corners are kept, in that order.
         */
        fun convertToYoLatLngBounds(bounds: LatLngBounds): VisibleRegion2 {
            return VisibleRegion2(
                convertToYoLatLng(bounds.southwest),
                convertToYoLatLng(bounds.northeast)
            )
        }


        /**
         * Passed to showErrorDialogFragment as the request code for the Play services error
         * dialog.
         */
        const val GOOGLE_API_ERROR_DIALOG_REQUEST_CODE = 11
    }
}
