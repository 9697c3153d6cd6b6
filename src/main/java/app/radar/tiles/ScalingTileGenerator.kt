/*
 * Derives radar tiles at a deeper zoom by cropping one loaded tile from a shallower zoom, and maps
 * tile coordinates between zoom levels. Each zoom step doubles the tile count per axis, so
 * shifting 1 by the zoom difference gives the factor used both to divide coordinates and to size
 * the crop. The companion lists every tile that one tile covers at a deeper zoom.
 */
package app.radar.tiles

import app.radar.TileParams
import app.tiles.TileMerger

class ScalingTileGenerator: TileGenerator {
    override fun getTileParamsAtZoom(params: TileParams, zoom: Int): TileParams {
        // Expects params.zoom() >= zoom. For example, x=13 at zoom 6 mapped to zoom 4 gives factor
        // 4 and x=3.
        val scaleFactor = 1 shl (params.zoom() - zoom)
        val resultX = params.x() / scaleFactor
        val resultY = params.y() / scaleFactor
        return TileParams(
            x = resultX,
            y = resultY,
            zoom = zoom,
            layer = params.layer(),
            source = params.source()
        )
    }

    override fun generateTile(
        targetParams: TileParams,
        sourceTile: RadarItemState
    ): RadarItemState {
        val sourceTileZoom = sourceTile.params.zoom()
        val targetZoom = targetParams.zoom()

        // The target must be at least as deep as the source and at zoom 1 or above; otherwise this
        // throws IllegalStateException.
        if (!(targetZoom >= sourceTileZoom && targetZoom >= 1)) {
            throw IllegalStateException("Invalid target zoom level")
        }

        val scaleFactor = 1 shl (targetZoom - sourceTileZoom)
        // This is the edge of the source region that covers one target tile, out of 256. Two
        // levels deeper gives factor 4 and a size of 64.
        val tileSize = 256 / scaleFactor

        val targetX = targetParams.x()
        val targetY = targetParams.y()

        val sourceX = (targetParams.x() / scaleFactor)
        val sourceY = (targetParams.y() / scaleFactor)

        // These are the target's cell indices inside its source tile. Target x=13 with factor 4
        // gives sourceX=3 and cropX=1.
        val cropX = targetX - (sourceX * scaleFactor)
        val cropY = targetY - (sourceY * scaleFactor)
        val croppedData = TileMerger.cropTile(sourceTile.data, cropX, cropY, tileSize)
        return RadarItemState(targetParams, croppedData)
    }

    companion object SubtileLister {
        /**
         * Calculates and lists all sub-tiles for the given source tile parameters at the given zoom level.
         *
         * @param sourceParams the source tile parameters including zoom, x, and y coordinates
         * @param zoom the target zoom level
         * @return a list of [TileParams] representing the calculated sub-tiles
         */
        fun listSubtiles(sourceParams: TileParams, zoom: Int): List<TileParams> {
            // A shallower zoom throws Error. The same zoom yields a one-element list built from
            // the source params.
            if (sourceParams.zoom() > zoom) {
                throw Error("Not supported")
            } else if (sourceParams.zoom() == zoom) {
                return listOf(TileParams(sourceParams))
            }
            val zoomDifference = zoom - sourceParams.zoom()

            // This is the tile count per axis. A difference of 2 gives 4, so 16 tiles result, with
            // x running from source x*4 to source x*4+3.
            val tileCount = 1 shl zoomDifference
            val subtiles = ArrayList<TileParams>(tileCount * tileCount)
            val startX = sourceParams.x() * tileCount
            val endX = startX + tileCount
            val startY = sourceParams.y() * tileCount
            val endY = startY + tileCount
            // X is the outer loop, so the list covers each column top to bottom before moving to
            // the next column. Callers that stitch receive this order.
            for (tileX in startX until endX) {
                for (tileY in startY until endY) {
                    val subtileParams = TileParams(
                        x = tileX,
                        y = tileY,
                        zoom = zoom,
                        layer = sourceParams.layer(),
                        source = sourceParams.source()
                    )
                    subtiles.add(subtileParams)
                }
            }
            return subtiles
        }
    }
}
