package overlay

import android.os.Handler
import android.os.Looper
import app.radar.RadarFrame
import app.radar.RadarFrameBuilder
import app.radar.TileParams
import app.radar.tiles.RadarItemState
import app.radar.tiles.TileListener
import app.radar.tiles.TileRepository
import app.radar.tiles.TileState
import app.tileoverlay.TileOverlayProvider
import app.tileoverlay.YoTileOverlayOptions
import app.tiles.TileFinder
import app.tiles.TileMerger
import download.RequestFactory
import download.RequestManager
import geo.GeoPoint
import geo.VisibleRegion2
import geomap.GeoMap
import log.Log2
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueEvent
import tileapi.YoTileOverlay
import kotlin.math.roundToInt

/**
 * Shows the radar's frames on the map: loads the frame times from the radar server, puts one
 * tile overlay per frame on the map (only the current one visible) and plays, pauses and seeks
 * through them. Tiles come from a [TileRepository]; a tile that is still loading is answered with
 * the checker tile, and its overlay is refreshed when the tile arrives.
 *
 * Every member is called on the main thread; downloads run on background threads and report
 * back through the main looper.
 */
class TileOverlayController(
    private val map: GeoMap,
    locationCategory: LocationCategory,
    apiVersion: Int,
    private val requestFactory: RequestFactory
) {
    /** Download switches the radar's debug menu flips. */
    class TileLoader {
        @Volatile
        var downloadCancelled: Boolean = false
    }

    private val provider = RadarProvider.forCategory(locationCategory, apiVersion)
    private val handler = Handler(Looper.getMainLooper())
    private val requestManager = RequestManager()
    private val repository = TileRepository(requestManager, requestFactory)
    private val state = ValueEvent(TileOverlayState.IDLE)
    private var frames: List<RadarFrame> = emptyList()
    private val overlays = ArrayList<YoTileOverlay>()
    private var currentIndex = -1
    private var playing = false
    private var wasPlayingBeforeSeek = false
    private var debugTiles = false
    private var disposed = false
    private var loadingCount = 0
    private var onZoomChanged: ((Int) -> Unit)? = null
    private var lastZoom = -1
    private var checkerTile: ByteArray = ByteArray(0)
    private var selectedCheckerTile: ByteArray = ByteArray(0)

    val tileLoader = TileLoader()
    val onCurrentFrameChange = Signal<Int>()
    val onPlaybackFinished = Signal<Any?>()
    val onFrameUpdate = Signal<Any?>()
    val onLoadingStarted = Signal<Any?>()
    val onLoadingFinished = Signal<Any?>()

    private val playStep = object : Runnable {
        override fun run() {
            if (!playing || disposed) return
            if (currentIndex >= frames.size - 1) {
                playing = false
                onPlaybackFinished.dispatch(null)
                return
            }
            showFrame(currentIndex + 1)
            onFrameUpdate.dispatch(null)
            handler.postDelayed(this, FRAME_MILLIS)
        }
    }

    init {
        repository.listener = object : TileListener {
            override fun onTileReady(tile: RadarItemState) {
                handler.post { onTileArrived(tile) }
            }

            override fun onTileLoading(params: TileParams) {
                handler.post { changeLoading(+1) }
            }
        }
    }

    fun provider(): RadarProvider = provider

    fun state(): ValueEvent<TileOverlayState> = state

    fun frames(): List<RadarFrame> = frames

    fun isPlaying(): Boolean = playing

    fun setCheckerTile(data: ByteArray) {
        checkerTile = data
        repository.loadingTileData = data
    }

    fun setSelectedCheckerTile(data: ByteArray) {
        selectedCheckerTile = data
        repository.setErrorTileData(data)
    }

    fun setOnZoomChanged(listener: (Int) -> Unit) {
        onZoomChanged = listener
    }

    /**
     * Loads the frame times (again) and, when they come, puts the frames on the map. The state
     * goes LOADING, then SUCCESS or ERROR.
     */
    fun retry() {
        if (disposed || state.value == TileOverlayState.LOADING) return
        state.value = TileOverlayState.LOADING
        onLoadingStarted.dispatch(provider)
        val source = requestFactory.radarSource
        Thread({
            val result = try {
                source.loadCapabilities()?.let { caps -> caps to RadarFrameBuilder.getFrames(provider.api, caps) }
            } catch (e: Exception) {
                Log2.debug(TAG, "retry: %s", e.toString())
                null
            }
            handler.post {
                if (disposed) return@post
                onLoadingFinished.dispatch(null)
                val list = result?.second
                if (result == null || list.isNullOrEmpty()) {
                    state.value = TileOverlayState.ERROR
                    return@post
                }
                repository.capabilities = result.first
                setFrames(list)
                state.value = TileOverlayState.SUCCESS
            }
        }, "radar-capabilities").start()
    }

    private fun setFrames(list: List<RadarFrame>) {
        removeOverlays()
        frames = list
        for (frame in list) {
            val options = YoTileOverlayOptions(
                provider = TileOverlayProvider { x, y, zoom -> tileBytes(frame, x, y, zoom) },
                transparency = 0.3f,
                visible = false,
                id = "radar_" + frame.getTimestamp(),
                workInMainThread = false
            )
            overlays.add(map.addTileOverlay(options))
        }
        val now = list.indexOfFirst { it.isNow }
        showFrame(if (now >= 0) now else list.size - 1)
    }

    /** The PNG for a tile of a frame, on the map's tile thread. */
    private fun tileBytes(frame: RadarFrame, x: Int, y: Int, zoom: Int): ByteArray? {
        if (debugTiles) return TileMerger.drawDebugTile(x, y, zoom)
        if (tileLoader.downloadCancelled) return checkerTile
        // the map's own zoom is downloaded, not cut from a tile of the repository's lowest zoom
        val params = TileParams(x, y, zoom, frame.getTimestamp(), frame.api).also { it.isRequested = true }
        val tile = repository.getTile(params) ?: return null
        return if (tile.isLoaded()) tile.data else if (tile.isError()) selectedCheckerTile else checkerTile
    }

    private fun onTileArrived(tile: RadarItemState) {
        if (disposed) return
        changeLoading(-1)
        val index = frames.indexOfFirst { it.getTimestamp() == tile.params.layer() }
        if (index >= 0) {
            overlays[index].clearTileCache()
        }
    }

    private fun changeLoading(delta: Int) {
        loadingCount = maxOf(0, loadingCount + delta)
    }

    private fun showFrame(index: Int) {
        if (index < 0 || index >= frames.size) return
        val previous = currentIndex
        currentIndex = index
        overlays.getOrNull(index)?.isVisible = true
        if (previous != index) {
            overlays.getOrNull(previous)?.isVisible = false
        }
        checkZoom()
        onCurrentFrameChange.dispatch(index)
    }

    private fun checkZoom() {
        val zoom = map.cameraPosition.zoom.roundToInt()
        if (zoom != lastZoom) {
            lastZoom = zoom
            onZoomChanged?.invoke(zoom)
        }
    }

    /** Plays from the current frame, from the start when it is the last one. */
    fun play() {
        if (frames.size <= 1 || disposed) return
        if (currentIndex >= frames.size - 1) {
            showFrame(0)
        }
        playing = true
        handler.removeCallbacks(playStep)
        handler.postDelayed(playStep, FRAME_MILLIS)
    }

    fun pause() {
        playing = false
        handler.removeCallbacks(playStep)
    }

    fun stop() {
        pause()
    }

    fun selectFrame(frame: RadarFrame) {
        val index = frames.indexOf(frame)
        if (index >= 0) {
            pause()
            showFrame(index)
        }
    }

    fun onSeekStart() {
        wasPlayingBeforeSeek = playing
        pause()
    }

    fun onSeekStop() {
        if (wasPlayingBeforeSeek) {
            play()
        }
        wasPlayingBeforeSeek = false
    }

    fun zoomIn() {
        zoomBy(1)
    }

    fun zoomOut() {
        zoomBy(-1)
    }

    private fun zoomBy(delta: Int) {
        val camera = map.cameraPosition
        map.moveCamera(camera.target, camera.zoom + delta, true)
        checkZoom()
    }

    /** The tile of the current frame under the point at the map's zoom, as far as it is known. */
    fun tileAt(point: GeoPoint, region: VisibleRegion2): RadarTile? {
        val frame = frames.getOrNull(currentIndex) ?: return null
        val zoom = map.cameraPosition.zoom.toInt()
        val coordinate = TileFinder.findTileContaining(point, region, zoom) ?: return null
        val params = TileParams(coordinate.x, coordinate.y, coordinate.zoom, frame.getTimestamp(), frame.api)
        val tile = repository.getCachedTile(params) ?: return null
        return RadarTile(params, tile.state)
    }

    /** Drops the tile and asks for it again. */
    fun reloadTile(tile: RadarTile) {
        repository.evictTile(tile.params())
        val index = frames.indexOfFirst { it.getTimestamp() == tile.params().layer() }
        overlays.getOrNull(index)?.clearTileCache()
    }

    fun resetTiles() {
        for (overlay in overlays) {
            overlay.clearTileCache()
        }
    }

    fun toggleDebugTiles() {
        debugTiles = !debugTiles
        resetTiles()
    }

    fun dumpState() {
        Log2.info(TAG, "state=%s, frames=%s, current=%s, playing=%s, loading=%s",
            state.value, frames.size, currentIndex, playing, loadingCount)
    }

    private fun removeOverlays() {
        for (overlay in overlays) {
            overlay.remove()
        }
        overlays.clear()
        currentIndex = -1
    }

    fun dispose() {
        if (disposed) return
        disposed = true
        pause()
        handler.removeCallbacksAndMessages(null)
        repository.dispose()
        requestManager.dispose()
        removeOverlays()
    }

    companion object {
        private const val TAG = "YoRadar::TileOverlayController"

        /** How long each frame shows while playing. */
        const val FRAME_MILLIS = 500L
    }
}
