/*
 * Maps a RadarItemState to a RadarLoadState; loaded wins over error and loading, split by
 * api.isHighRes.
 */
package app.radar

import app.radar.tiles.RadarItemState

fun RadarItemState.toLoadState(): RadarLoadState = when {
  isLoaded() && api.isHighRes -> RadarLoadState.LOADED_HIGH_RES
  isLoaded() && !api.isHighRes -> RadarLoadState.LOADED_LOW_RES
  isError() -> RadarLoadState.ERROR
  isLoading() -> RadarLoadState.LOADING
  else -> RadarLoadState.DEFAULT
}
