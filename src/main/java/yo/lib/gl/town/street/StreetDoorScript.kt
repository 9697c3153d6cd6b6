/*
 * Runs a DoorScript as a sub-script while holding its location busy. The location is marked busy
 * on start and released when the door script finishes, and the inner script is cancelled if this
 * wrapper is cancelled.
 */
package yo.lib.gl.town.street

import log.Log2
import rs.lib.mp.script.Script
import yo.lib.gl.town.man.DoorScript
import yo.lib.gl.town.man.Man

class StreetDoorScript(private val location: StreetDoorLocation, man: Man) : Script() {
    @JvmField
    var doorScript: DoorScript

    init {
        this.doorScript = DoorScript(man, location)


    }

    override fun doFinish() {
        if (this.isCancelled) {
            if (this.doorScript.isRunning) {
                this.doorScript.cancel()
            }
        }
    }

    override fun doStart() {
        // A busy door only produces a log message; the script still proceeds and re-marks the
        // location busy.
        if (location.isBusy() && doorScript.man.direction == 3) Log2.i("DoorScript.doStart(), the door is busy")
        location.setBusy(true)
        runSubScript(this.doorScript, onDoorScriptFinish)
    }

    private val onDoorScriptFinish = object: FinishCallback {
        override fun onEvent(s: Script) {
            // The callback does nothing once this wrapper has stopped running. The busy flag is
            // cleared only on this path.
            if (!this@StreetDoorScript.isRunning) return
            if (this@StreetDoorScript.isStarted()) location.setBusy(false)
            this@StreetDoorScript.finish()
        }
    }
}
