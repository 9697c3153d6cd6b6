package app.station

import random.MathUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import timer.DelayTimer
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.Street
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Extra life for the station street, added when the landscape's fun extras are on: while the
 * landscape plays, now and then (every 20 s to 1 min) a passer-by comes in from one end of the
 * street and walks to one of the gates (house and terminal doors).
 */
class StreetLifeExtra : LandscapePart() {
    private val timer = DelayTimer(1000L, 1)

    private val onTimer = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            sendPasserBy()
            schedule()
        }
    }

    init {
        timer.onTick.add(onTimer)
    }

    private fun schedule() {
        timer.reset()
        if (!isPlay()) return
        timer.setDelay(MathUtil.randomBetween(20000f, 60000f).toLong())
        timer.start()
    }

    private fun sendPasserBy() {
        val streetLife = parent as? StationStreet ?: return
        val menController = streetLife.menController ?: return
        val street = streetLife.getRoadsArray()[0] as Street
        val from = menController.randomiseStreetEntrance(street)
        val to = streetLife.randomiseGate()
        val man = menController.createRandomMan()
        val route = menController.router.buildRoute(from, to)
        man.runScript(ManRouteScript(man, route))
    }

    override fun doAttach() {
        schedule()
    }

    override fun doDetach() {
        timer.reset()
    }

    override fun doPlay(play: Boolean) {
        schedule()
    }

    override fun doDispose() {
        timer.dispose()
    }
}
