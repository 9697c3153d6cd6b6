/*
 * Counts timeoutMs down by each tick's delta and finishes once the time left drops below zero. The
 * value -1 marks the timer as idle, so it fires only once.
 */
package yo.lib.gl.town.waitarea

import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManScript

class ManWaitScript(man: Man) : ManScript(man) {
    var timeoutMs = 10000L
    private var myTimeoutTimer: Long = -1

    protected override fun doStart() {
        myTimeoutTimer = timeoutMs
    }

    protected override fun doTick(delta: Long) {
        if (myTimeoutTimer != -1L) {
            myTimeoutTimer -= delta
            if (myTimeoutTimer < 0) {
                myTimeoutTimer = -1
                finish()
            }
        }
    }
}
