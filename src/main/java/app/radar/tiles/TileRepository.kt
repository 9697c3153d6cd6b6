/*
 * Serves radar tiles from an in-memory cache, downloading through a request manager and
 * synthesising tiles where the requested zoom has no downloadable data. getTile may return a ready
 * tile, crop one from a loaded ancestor, or stitch one from deeper loaded tiles; otherwise it
 * starts a download and returns a loading placeholder. Unrequested tiles deeper than minZoom are
 * fetched through their minZoom ancestor and linked in pendingTiles. Zooms below the source's
 * minimum are fetched as sub-tiles linked in subtileIndex. Each finished download publishes its
 * tile, fills pending descendants and tries to stitch a waiting parent.
 */
package app.radar.tiles

import app.radar.TileParams
import app.tiles.TileMerger
import download.RequestFactory
import download.RequestManager
import request.TileRequest
import core.Clock
import core.Logger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import log.Log2
import yo.lib.mp.model.radar.CapabilitiesData

private const val TAG = "YoRadar::TileRepository"

class TileRepository(
    private val requestManager: RequestManager,
    private val requestFactory: RequestFactory,
) {
    private val scope = CoroutineScope(Dispatchers.Default)

    var capabilities: CapabilitiesData? = null
    var listener: TileListener? = null
    private var disposed = false
    /**
     * This is the shallowest zoom served: getTile returns null below it. Unrequested deeper tiles
     * are downloaded at this zoom and cropped.
     */
    val minZoom = 4

    /**
     * Tile generator is responsible for generating tiles from downloaded tiles.
     * It used when requested zoom level does not match available data - for example
     * to fill missing data for the zoom level that no present as a downloadable tile
     */
    private var generator: TileGenerator = ScalingTileGenerator()

    /**
     * Tile cache stores loaded tiles.
     */
    private var cache: TileCache = MemoryTileCache

    /**
     * Collection of tiles for which generation is pending until their parent tile is downloaded.
     */
    private val pendingTiles = TileIndex()
    /**
     * Collection of subtiles that are pending download and used for creating higher zoom tiles.
     */
    private val subtileIndex = TileIndex()

    /**
     * Loading tile data is reused for all tiles that are loading while original tile is not found.
     */
    var loadingTileData: ByteArray = byteArrayOf()

    /**
     * Error tile data is used for all tiles that failed to load and are not found.
     */
    private var errorTileData: ByteArray = byteArrayOf()

    // Filled on the map's tile threads and emptied on the download coroutine.
    private val pendingRequests = ConcurrentHashMap<String, TileRequest>()

    init {
        requestManager.setListener(object : RequestManager.Listener {
            override fun onRequest(request: TileRequest) {
                // The order matters. The downloaded tile must be cached before descendants are
                // cropped from it. The in-flight key is removed last, so a new request for the
                // same tile stays blocked until all follow-up work is done.
                scope.launch {
                    Log2.debug(TAG, "onDownloadFinished: %s", request.params())
                    handleDownloadResult(request)
                    handleDownloadResultAsync(request)
                    updateWaitingSmallerZoomRequests(request)
                    pendingRequests.remove(TileKey.keyOf(request.params()))
                }
            }
        })
    }

    private fun  storeTile(state: RadarItemState) {
        cache.put(state)
    }

    private fun handleDownloadResult(request: TileRequest) {
        val isSuccess = request.isSuccess()
        val tileData = request.data()
        val requestedTileParams = request.params()
        // Marking the params as requested lets isTileReady treat the tile as downloaded rather
        // than generated.
        requestedTileParams.isRequested = true

        val cachedTile = getCachedTile(requestedTileParams)
        // A failed download keeps an already loaded cached tile and only refreshes its updatedAt.
        // Every other case caches a new loaded or error tile through createTile.
        var tile = if (isSuccess || cachedTile == null || !cachedTile.isLoaded()) {
            createTile(isSuccess, tileData, requestedTileParams)
        } else {
            cachedTile.updatedAt = Clock.now()
            cachedTile
        }

        listener?.onTileReady(tile)
    }

    private suspend fun handleDownloadResultAsync(request: TileRequest) {
        val isSuccess = request.isSuccess()
        val tileData = request.data()
        val requestedSourceTileParams = request.params()

        // These are descendants linked to this download by requestTileDownload. When there are
        // none, there is nothing left to fill.
        val pendingResults = pendingTiles.subtilesOf(requestedSourceTileParams)

        if (pendingResults.isNullOrEmpty()) {
            return
        }

        withContext(Dispatchers.IO) {
            var stored = false
            for(pendingSourceTileParams in pendingResults) {
                // Each pending tile starts as an error tile, which createTile caches. After a
                // successful non-empty download, that tile is replaced by a crop of the freshly
                // cached source.
                var tile = createTile(false, null, pendingSourceTileParams)
                if (isSuccess && tileData != null && tileData.isNotEmpty()) {
                    stored = true
                    val requestedTile =
                        cache[requestedSourceTileParams]
                            ?: throw IllegalStateException("Required value was null.")
                    tile = generator.generateTile(pendingSourceTileParams, requestedTile)
                        ?: throw IllegalStateException("Required value was null.")
                    // The cached error placeholder is removed before the cropped tile is stored.
                    evictTile(pendingSourceTileParams)
                    storeTile(tile)
                }
                listener?.onTileReady(tile)
            }
        }
        // Links are dropped once every pending tile has been reported, whatever the download
        // outcome.
        pendingTiles.remove(requestedSourceTileParams)
    }

    private fun updateWaitingSmallerZoomRequests(request: TileRequest) {
        val requestedSourceTileParams = request.params()
        // This finds the tile this sub-tile was fetched for, plus all of that tile's linked
        // siblings.
        val parent = subtileIndex.parentOf(requestedSourceTileParams)
        val siblings = if (parent != null) subtileIndex.subtilesOf(parent) else null
        if (parent == null || siblings == null) {
            return
        }
        val subtiles = mutableListOf<RadarItemState>()
        var hasLoadingSubtiles = false
        for (subtileParams in siblings) {
            // The method stops if any sibling is uncached or in error. As a result, only the
            // download that completes a clean set goes on to publish the parent.
            val subtile = getCachedTile(subtileParams) ?: return
            if (subtile.isError()) {
                return
            }
            if (subtile.isLoading()) {
                hasLoadingSubtiles = true
            }
            subtiles.add(subtile)
        }
        Log2.verbose(TAG, "updateWaitingSmallerZoomRequestsTileData: loaded all subtiles for %s", parent)
        // While any sibling is still loading, the parent is published as an error tile. Otherwise
        // the sub-tiles are read in listSubtiles order and stitched.
        val tileData = if (!hasLoadingSubtiles) {
            Log2.debug(TAG, "updateWaitingSmallerZoomRequestsTileData: creating tile %s", parent)
            val tiles = getSubtiles(parent) .map { cache[it] ?: throw IllegalStateException("Required value was null.") }
            TileMerger.stitchTiles(tiles)
        } else {
            null
        }
        val tile = createTile(!hasLoadingSubtiles, tileData, parent)
        // The stitched parent counts as downloaded, so isTileReady accepts it.
        parent.isRequested = true
        listener?.onTileReady(tile)
        pendingTiles.remove(parent)
    }

    private fun isTileReady(params: TileParams): Boolean {
        val containingTile = cache[params] ?: return false
        // A loaded tile is ready if it came from a download, or if the caller's flag matches its
        // own. A cropped tile (false) therefore satisfies a plain request (false) but not a
        // request already marked true.
        return containingTile.isLoaded() &&
                (containingTile.params.isRequested ||
                        params.isRequested == containingTile.params.isRequested)
    }

    private fun isZoomSupported(params: TileParams): Boolean {
        // Missing capabilities, image data or extent all count as unsupported. Otherwise the zoom
        // must be at least the extent's minZoom.
        val imageData = capabilities?.getImageData(params.source().id()) ?: return false
        val zoomExtent = imageData.extent ?: return false
        if (zoomExtent.minZoom > params.zoom()) {
            return false
        }
        return true
    }

    private fun getSubtiles(params: TileParams): List<TileParams> {
        // Throws IllegalStateException when the capabilities, the source's image data or its
        // extent are absent.
        val capabilities = capabilities ?: throw IllegalStateException("Required value was null.")
        val imageData = capabilities.getImageData(params.source().id()) ?: throw IllegalStateException("Required value was null.")
        val zoomExtent = imageData.extent
        val minZoom = zoomExtent?.minZoom ?: throw IllegalStateException("Required value was null.")
        return ScalingTileGenerator.listSubtiles(params, minZoom)
    }

    private fun generateTileFromSource(params: TileParams, sourceTileParams: TileParams): RadarItemState {
        // The ancestor must be cached, or this throws. An ancestor that is not loaded yields an
        // error tile instead of a crop.
        val containingTile = cache[sourceTileParams] ?: throw IllegalStateException("Required value was null.")
        return if (containingTile.isLoaded()) {
            Log2.debug(TAG, "getTile: generating tile for: %s", params)
            generator.generateTile(params, containingTile) ?: throw IllegalStateException("Required value was null.")
        } else {
            RadarItemState(params, TileState.STATE_ERROR, errorTileData)
        }
    }

    private fun getParentParams(params: TileParams): TileParams {
        // The minZoom ancestor is the tile that is actually downloaded, so it is marked as
        // requested.
        val result = generator.getTileParamsAtZoom(params, minZoom)
        result.isRequested = true
        return result
    }

    /**
     * Every call caches its result, error tiles included. A successful call needs non-null data
     * and stamps loadedAt.
     */
    private fun createTile(isSuccess: Boolean, data: ByteArray?, parentParams: TileParams): RadarItemState {
        val tileData = if (isSuccess) {
            data ?: throw IllegalStateException("Required value was null.")
        } else {
            errorTileData
        }
        val tile = RadarItemState(parentParams, tileData)
        if (isSuccess) {
            tile.loadedAt = Clock.now()
            tile.state = TileState.STATE_LOADED
        } else {
            tile.state = TileState.STATE_ERROR
        }
        cache.put(tile)
        return tile
    }

    private fun buildTileFromSubtiles(params: TileParams): RadarItemState? {
        val subTiles = getSubtiles(params)
        val filledSubtile = subTiles.map { cache[it] }
        // Returns null unless every sub-tile is cached, loaded and not loading. The stitched
        // result is not cached here; getTile stores it.
        if (filledSubtile.any { it == null || !it.isLoaded() || it.isLoading() }) {
            return null
        }
        val tileData = TileMerger.stitchTiles(filledSubtile as MutableList<RadarItemState>)
        Log2.verbose(TAG, "getHigherResTileData: creating tile %s", params)
        return RadarItemState(params, tileData)
    }

    private fun requestTileDownload(params: TileParams) {
        val parentParams = run {
            // A fresh tile deeper than minZoom is linked under its minZoom ancestor, which is
            // downloaded instead. For example, zoom 6 x=13,y=9 maps to zoom 4 x=3,y=2.
            if (!params.isRequested && params.zoom() > minZoom) {
                listener?.onTileLoading(params)
                val parentParams = getParentParams(params)
                pendingTiles.link(parentParams, params)
                parentParams
            } else {
                params
            }
        }

        // If a download for the same key is already in flight, nothing new is enqueued.
        if (pendingRequests.containsKey(TileKey.keyOf(parentParams))) {
            return
        }

        val downloadList = mutableListOf<TileParams>()
        downloadList.add(parentParams)

        // For a zoom below the source minimum, the single download is replaced by every sub-tile
        // that is not yet loaded or in flight. Each one is linked to this tile for later
        // stitching.
        if (!isZoomSupported(params)) {
            downloadList.clear()
            listener?.onTileLoading(params)
            for (subtileParams in getSubtiles(params)) {
                subtileParams.isRequested = true
                val containingTile = cache[subtileParams]
                if (containingTile == null || !containingTile.isLoaded()) {
                    if (!pendingRequests.containsKey(TileKey.keyOf(subtileParams))) {
                        downloadList.add(subtileParams)
                        subtileIndex.link(params, subtileParams)
                    }
                }
            }
        }

        for (downloadParams in downloadList) {
            Log2.debug(TAG, "downloadTile: %s", downloadParams)
            listener?.onTileLoading(downloadParams)
            val request = requestFactory.createRequest(downloadParams)
            // The key is recorded before enqueueing, so the completion handler that removes it
            // runs after the key exists.
            pendingRequests[TileKey.keyOf(downloadParams)] = request
            requestManager.enqueue(request)
        }
    }

    private fun getTileOrLoading(params: TileParams): RadarItemState {
        requestTileDownload(params)
        var result = cache.get(params)
        // A missing or still-loading entry is replaced by a new placeholder holding
        // loadingTileData. Any other cached state, including error, is returned unchanged.
        if (result == null || result.isLoading()) {
            result = RadarItemState(params, TileState.STATE_LOADING, loadingTileData)
            storeTile(result)
            return result
        }
        return result
    }

    private fun findCachedParent(params: TileParams?): TileParams? {
        // A tile at or below minZoom has no ancestor to crop from.
        if (params == null) {
            return null
        } else if(params.zoom() <= minZoom) {
            return null
        }
        // Checks ancestors from one level up to minZoom - 1 and returns the first loaded one. For
        // zoom 7 with minZoom 4, it checks zooms 6, 5, 4 and 3.
        for (zoom in params.zoom() downTo minZoom) {
            val candidate = generator.getTileParamsAtZoom(params, zoom - 1)
            val cachedParent = cache[candidate]
            if (cachedParent != null && cachedParent.isLoaded()) {
                return candidate
            }
        }
        return null
    }

    fun getTileAsync(params: TileParams, listener: TileListener) {
        val tileState = getTile(params)
        // The given listener is called only when the tile is ready immediately. Later results
        // arrive through the repository's own listener.
        if (tileState != null && tileState.isLoaded() && params.isRequested == tileState.params.isRequested) {
            listener.onTileReady(tileState)
        }
    }

    fun evictTile(tileParams: TileParams) {
        cache.remove(tileParams)
    }

    fun setErrorTileData(errorTileData: ByteArray) {
        this.errorTileData = errorTileData
    }

    fun getCachedTile(params: TileParams): RadarItemState? {
        return cache[params]
    }

    fun getTile(params: TileParams): RadarItemState? {
        if (params.zoom() < minZoom) {
            Logger.warn(TAG, "getTile: WARNING, unsupported zoom level requested ${params.zoom()}")
            return null
        }

        // check if tile is ready and return it
        if (isTileReady(params)) {
            return cache[params]
        }

        // check if we should generate tile from parent
        val parent = findCachedParent(params)

        var loadingTile = cache[params]
        // If the tile is already loading and there is no ancestor to crop from, the placeholder is
        // returned without starting another request.
        if (loadingTile != null && loadingTile.isLoading() && parent == null) {
            return loadingTile
        }
        // A download is needed when nothing can be cropped, or when the caller wants the tile
        // itself downloaded.
        var needDownload = parent == null || params.isRequested
        var tile: RadarItemState? = loadingTile

        // Build tile from subtiles if zoom is not supported, otherwise request download
        if (!isZoomSupported(params)) {
            val subtilesTile = buildTileFromSubtiles(params)
            if (subtilesTile != null) {
                // Stitched tiles count as downloaded.
                params.isRequested = true
                tile = subtilesTile
                storeTile(tile)
                needDownload = false
            } else {
                needDownload = true
            }
        }

        // Generate tile from cached parent
        if (parent != null && !params.isRequested) {
            // A crop is cached only when it is loaded. An error crop is still returned if no
            // download follows.
            tile = generateTileFromSource(params, parent)
            if (tile.isLoaded()) {
                storeTile(tile)
            }
        }

        if (needDownload) {
            // After starting the download, this returns the cached entry. A tile cropped or
            // stitched and stored above is returned as is; otherwise the caller gets a
            // placeholder.
            return getTileOrLoading(params)
        }

        return tile
    }

    private object TileKey {
        fun keyOf(params: TileParams): String {
            return buildKey(params)
        }

        private fun buildKey(params: TileParams): String {
            val layer = "${params.layer()}"
            // The key leaves out the source, so tiles that differ only by source share one
            // in-flight entry.
            return "${params.x()}_${params.y()}_${params.zoom()}_$layer"
        }
    }

    fun dispose() {
        // Stops delivering results by clearing in-flight keys and the listener, and by detaching
        // from the request manager. Cached tiles and index links are kept.
        disposed = true
        pendingRequests.clear()
        listener = null
        requestManager.setListener(null)
    }

}
