package app.station

import log.Log2
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A part without display that writes the station's state to the debug log when the scene is
 * attached and on each full landscape change: its time of day, season and whether the rails and
 * the street life are attached.
 */
class Logger : LandscapePart() {
    override fun doAttach() {
        log("attach")
    }

    override fun doLandscapeContextChange(delta: landscape2.ChangeFlags) {
        if (delta.allChanged) log("change")
    }

    private fun log(what: String) {
        val station = landscape as? StationLandscape ?: return
        Log2.debug(
            TAG, "%s: hour=%s, season=%s, trains=%s, street=%s", what,
            context.moment.getLocalRealHour(), context.getDay().seasonId,
            station.trainsPart.isAttached, station.streetLife.isAttached
        )
    }

    companion object {
        private const val TAG = "StationLandscape"
    }
}
