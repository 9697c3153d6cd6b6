/*
 * Runs a man's stay in a wait area. On start he faces front, stands still, joins the area and
 * waits inside a child ManWaitScript. When that wait ends without being cancelled, or when he is
 * tapped, exit takes him out of the area. It then starts a route script from where he stands to a
 * finish that the men controller picks.
 */
package yo.lib.gl.town.waitarea

import random.MathUtil
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.script.Script
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.man.ManScript
import yo.lib.gl.town.street.MenController

class ManWaitAreaScript(val area: WaitArea, man: Man) : ManScript(man) {

    override fun doStart() {
        val body = man.manBody
        body.selectArmature("Front")
        body.requireCurrentArmature().animation.gotoAndStop("default")
        area.add(man)
        val waitScript = ManWaitScript(man)
        // The random value is in seconds and is turned into milliseconds, so 45 becomes 45000.
        waitScript.timeoutMs = MathUtil.randomLongBetween(20, 120) * 1000L
        waitScript.onFinishSignal.add(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                val event = checkNotNull(value) as Script.ScriptEvent
                // Only a wait that finishes on its own makes the man leave. A cancelled wait does
                // not.
                if (event.script.isCancelled) return
                exit()
            }

        })
        runSubScript(waitScript)
    }

    override fun doTap(e: PixiEvent) {
        exit()
    }

    private fun exit() {
        val menController: MenController = area.streetLife.menController
        area.remove(man)
        // The route starts from a new location set to the man's current world position, so he
        // walks on from where he stands.
        val finishLocation = WaitAreaLocation(area)
        finishLocation.x = man.worldX
        finishLocation.z = man.worldZ
        val location = menController.randomiseRouteFinish(man, finishLocation)
        val route = menController.router.buildRoute(finishLocation, location)
        val script = ManRouteScript(man, route)
        man.runScript(script)
    }


}
