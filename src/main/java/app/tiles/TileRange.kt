/*
 * Holds the north-east and south-west corner tiles of a region.
 */
package app.tiles

import app.radar.TileCoordinate

class TileRange(val northEastTile: TileCoordinate, val southWestTile: TileCoordinate)
