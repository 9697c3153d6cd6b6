/*
 * A street location tied to a wait area, with its road set to the area's street. Reserving or
 * releasing it updates the area's reserved list. A man entering it runs a ManWaitAreaScript.
 */
package yo.lib.gl.town.waitarea

import rs.lib.mp.script.Script

import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManScript
import yo.lib.gl.town.street.StreetLocation

class WaitAreaLocation(val area: WaitArea) : StreetLocation() {
    override fun createEnterScript(man: Man): Script {
        return object : ManScript(man) {
            override fun doStart() {
                runSubScript(ManWaitAreaScript(area, man))
            }
        }
    }

    public override fun reserve() {
        area.reserveLocation(this)
    }

    public override fun release() {
        area.releaseLocation(this)
    }

    init {
        road = area.street
    }
}
