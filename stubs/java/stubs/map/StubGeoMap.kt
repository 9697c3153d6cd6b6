// Stand-in for the device's map: Google Maps needs Google Play services, which Robolectric lacks.
// It answers the map calls that the radar makes on a plain view, with a Web Mercator camera.
package stubs.map

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.tileoverlay.YoTileOverlayOptions
import geo.GeoPoint
import geo.MapProjection
import geo.VisibleRegion2
import geomap.GeoMap
import geomap.MarkerOptions
import geomap.ScreenPoint
import mapapi.YoCameraPosition
import mapapi.YoVisibleRegion
import maps.MarkerHandle
import maps.UiSettingsProvider
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import tileapi.YoTileOverlay
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sinh

/**
 * A map on a plain view: the camera (target and zoom, within the min and max zoom), the Web
 * Mercator projection over the view's size, markers, and tile overlays whose visible ones ask
 * their provider for the tiles that cover the view, on a tile thread, as the map SDK does.
 */
class StubGeoMap(private val activity: Activity) : GeoMap {
    private val handler = Handler(Looper.getMainLooper())
    private val tileThread = Executors.newSingleThreadExecutor()
    private val overlays = CopyOnWriteArrayList<Overlay>()
    private var view: View? = null
    private var target = GeoPoint(0.0, 0.0)
    private var zoom = 2f
    private var cameraListener: EventListener<YoCameraPosition>? = null
    private var markerCount = 0

    override val isInvisibleOverlayTileLoadAllowed = false
    override val applyTransparencyToTiles = false
    override val isMapServiceAvailable = true
    override val supportsSettingMinMaxZoom = true
    override val uISettings = object : UiSettingsProvider {
        override var zoomControlsEnabled = true
        override var rotateGesturesEnabled = true
    }
    override val onMapReady = Signal<Boolean>()
    override var maxZoom = 21
    override var minZoom = 2

    override val cameraPosition: YoCameraPosition
        get() = YoCameraPosition(target, zoom)

    private val width get() = view?.width?.takeIf { it > 0 } ?: activity.resources.displayMetrics.widthPixels
    private val height get() = view?.height?.takeIf { it > 0 } ?: activity.resources.displayMetrics.heightPixels

    /** World pixel coordinates of a point at a zoom, 256 pixels being the whole world at zoom 0. */
    private fun toWorld(point: GeoPoint, zoom: Double): DoubleArray {
        val size = 256.0 * 2.0.pow(zoom)
        val sinLat = sin(point.latitude.coerceIn(-85.0511, 85.0511) * PI / 180)
        val y = (0.5 - ln((1 + sinLat) / (1 - sinLat)) / (4 * PI)) * size
        return doubleArrayOf((point.longitude + 180) / 360 * size, y)
    }

    private fun fromWorld(x: Double, y: Double, zoom: Double): GeoPoint {
        val size = 256.0 * 2.0.pow(zoom)
        val longitude = ((x / size * 360) % 360 + 360) % 360 - 180
        val latitude = atan(sinh(PI - 2 * PI * y / size)) * 180 / PI
        return GeoPoint(latitude, longitude)
    }

    override val mapProjection: MapProjection = object : MapProjection {
        override fun toScreenLocation(latLng: GeoPoint): ScreenPoint {
            val p = toWorld(latLng, zoom.toDouble())
            val c = toWorld(target, zoom.toDouble())
            return ScreenPoint((p[0] - c[0] + width / 2.0).roundToInt(), (p[1] - c[1] + height / 2.0).roundToInt())
        }

        override fun fromScreenLocation(point: ScreenPoint): GeoPoint {
            val c = toWorld(target, zoom.toDouble())
            return fromWorld(c[0] + point.x - width / 2.0, c[1] + point.y - height / 2.0, zoom.toDouble())
        }
    }

    override val visibleRegion: YoVisibleRegion
        get() {
            val farLeft = mapProjection.fromScreenLocation(ScreenPoint(0, 0))
            val farRight = mapProjection.fromScreenLocation(ScreenPoint(width, 0))
            val nearLeft = mapProjection.fromScreenLocation(ScreenPoint(0, height))
            val nearRight = mapProjection.fromScreenLocation(ScreenPoint(width, height))
            val bounds = VisibleRegion2(nearLeft, farRight)
            return YoVisibleRegion(bounds, farRight, nearRight, nearLeft, farLeft)
        }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun setOnMapClickListener(listener: ((GeoPoint) -> Unit)?) {
    }

    override fun setOnMarkerClickListener(listener: ((MarkerHandle) -> Boolean)?) {
    }

    override fun setOnCameraChangeListener(listener: EventListener<YoCameraPosition>?) {
        cameraListener = listener
    }

    override fun dispose() {
        overlays.clear()
        tileThread.shutdownNow()
    }

    override fun showErrorDialog() {
    }

    override fun loadStyle(resourceId: Int) {
        activity.resources.openRawResource(resourceId).close()
    }

    override fun moveCamera(target: GeoPoint, zoom: Float, animate: Boolean) {
        this.target = target
        if (zoom >= 0) {
            this.zoom = zoom.coerceIn(minZoom.toFloat(), maxZoom.toFloat())
        }
        cameraListener?.onEvent(cameraPosition)
        overlays.filter { it.isVisible }.forEach { requestTiles(it) }
    }

    override fun moveCamera(target: GeoPoint, zoom: Int) {
        moveCamera(target, zoom.toFloat(), false)
    }

    /** Puts the map's view in the view with the id, and says that the map is ready. */
    override fun createMapAndLoadAsync(viewId: Int) {
        val surface = View(activity)
        surface.setBackgroundColor(0xFFAAC8DC.toInt())
        activity.findViewById<ViewGroup>(viewId).addView(surface, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        view = surface
        handler.post { onMapReady.dispatch(true) }
    }

    override fun addMarkerFromBitmap(markerOptions: MarkerOptions): MarkerHandle = addMarker()

    override fun addMarkerFromResource(markerOptions: MarkerOptions): MarkerHandle {
        activity.resources.getDrawable(markerOptions.resourceId, null)
        return addMarker()
    }

    private fun addMarker(): MarkerHandle {
        val id = "m" + markerCount++
        return object : MarkerHandle {
            override fun getId() = id
            override fun showBubble() {
            }
            override var isVisible = true
        }
    }

    override fun addTileOverlay(tileOverlayOptions: YoTileOverlayOptions): YoTileOverlay {
        val overlay = Overlay(tileOverlayOptions)
        overlays.add(overlay)
        if (overlay.isVisible) requestTiles(overlay)
        return overlay
    }

    /** Asks the overlay's provider for the tiles that cover the view and that it doesn't hold. */
    private fun requestTiles(overlay: Overlay) {
        val z = zoom.toInt()
        val count = 1 shl z
        val c = toWorld(target, z.toDouble())
        val left = ((c[0] - width / 2.0) / 256).toInt()
        val right = ((c[0] + width / 2.0) / 256).toInt()
        val top = ((c[1] - height / 2.0) / 256).toInt().coerceAtLeast(0)
        val bottom = ((c[1] + height / 2.0) / 256).toInt().coerceAtMost(count - 1)
        for (y in top..bottom) {
            for (column in left..right) {
                val x = (column % count + count) % count
                val key = "$z/$x/$y"
                if (overlay.tiles.containsKey(key)) continue
                tileThread.execute {
                    if (overlays.contains(overlay)) {
                        overlay.options.provider.getTile(x, y, z)?.let { overlay.tiles[key] = it }
                    }
                }
            }
        }
    }

    private inner class Overlay(val options: YoTileOverlayOptions) : YoTileOverlay {
        /** The tiles the overlay shows, by "zoom/x/y". */
        val tiles = ConcurrentHashMap<String, ByteArray>()

        override fun remove() {
            overlays.remove(this)
        }

        override fun clearTileCache() {
            tiles.clear()
            if (isVisible) requestTiles(this)
        }

        override var isVisible: Boolean = options.visible
            set(value) {
                field = value
                if (value) requestTiles(this)
            }
    }
}
