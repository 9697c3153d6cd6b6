/*
 * Keeps up to two seasonal street walkers in the men array. The primary re-enters a random street
 * each time it exits while enabled. The optional secondary appears after a random delay, is
 * disposed on exit, and is then rescheduled. setEnabled picks names from the location: Cis
 * locations get a moroz primary with a claus secondary, and others get only a claus primary.
 * Disabling stops the timer but lets walkers finish, after which onManExit disposes them. dispose
 * unhooks the listeners and stops the timer.
 */
package yo.lib.gl.town.street

import core.DebugFlags
import timer.DelayTimer
import util.TextBreaker
import app.bridge.FloatRange
import log.Log2
import random.MathUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2dEvent
import yo.lib.gl.town.creature.StreetWalkScript
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.moroz.Moroz

class MorozClausController(private val host: MenController) {
    private var isEnabled = false
    private var primaryName: String? = null
    private var secondaryName: String? = null
    private val tick = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            spawn(SECONDARY)
        }

    }

    private val men = arrayOfNulls<Moroz>(2)

    /**
     * Its tick spawns the secondary. scheduleSecondarySpawn replaces the delay before each start.
     */
    private var timer = DelayTimer(1000, 1)

    init {
        timer.onTick.add(tick)
    }

    private fun scheduleSecondarySpawn() {
        timer.reset()
        // A random delay between 5 seconds and 5 minutes.
        timer.delay = MathUtil.randomInRange(SECONDARY_SPAWN_RANGE_MS).toLong()
        timer.start()
    }

    private val onManExit = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val e = e as Actor2dEvent?
            val morozMan = checkNotNull(e).actor as Moroz
            val i = men.indexOf(morozMan)
            if (i == -1) {
                Log2.warning("moroz not found in array")
                return
            }
            // The street location is cleared before the man either re-enters or is disposed.
            morozMan.selectStreetLocation(null)
            // The primary is reused rather than disposed, which toDisposeOnExit = false in
            // createMan allows.
            if (isEnabled && i == PRIMARY) {
                enterRandomly(morozMan)
                return
            }
            morozMan.onExit.remove(this)
            morozMan.dispose()
            if (men[i] == null) {
                Log2.warning("moroz man is not found")
            }
            men[i] = null
            // Only the secondary is rescheduled, and only while enabled.
            if (isEnabled && i == SECONDARY) {
                scheduleSecondarySpawn()
            }
        }
    }

    fun dispose() {
        var man = men[PRIMARY]
        if (man != null) {
            man.selectStreetLocation(null)
            // The listener is removed before disposal so that onManExit does not run for this man.
            man.onExit.remove(onManExit)
            if (!man.isDisposed) {
                man.dispose()
            }
            men[PRIMARY] = null
        }
        man = men[SECONDARY]
        if (man != null) {
            man.selectStreetLocation(null)
            man.onExit.remove(onManExit)
            if (!man.isDisposed) {
                man.dispose()
            }
            men[SECONDARY] = null
        }
        timer.onTick.remove(tick)
        if (timer.isRunning) {
            timer.stop()
        }
    }

    fun setEnabled(isEnabled: Boolean) {
        // Repeated calls with the same value do nothing.
        if (this.isEnabled == isEnabled) return
        this.isEnabled = isEnabled
        if (!isEnabled) {
            if (timer.isRunning) {
                timer.stop()
            }
            return
        }
        val info = host.streetLife.context.getLocation().requireInfo()
        primaryName = "claus"
        if (info.isCis) {
            primaryName = "moroz"
            secondaryName = "claus"
        }
        spawn(PRIMARY)
        // Schedules a secondary only when a secondary name was set (Cis locations) and none is
        // walking.
        if (secondaryName != null
            && men[SECONDARY] == null
        ) {
            scheduleSecondarySpawn()
        }
    }


    fun spawn(manIndex: Int) {
        var man = men[manIndex]
        // An existing man in the slot is reused instead of a new one being created.
        if (man == null) {
            man = createMan(manIndex)
            men[manIndex] = man
        }
        enterRandomly(man)
    }

    private fun enterRandomly(man: Moroz) {
        var street = host.randomiseStreet()
        // DebugFlags.forceManStreet replaces the random street with the first of manStreetIndices.
        if (DebugFlags.forceManStreet) street =
            host.streetLife.streets[host.streetLife.manStreetIndices[0].toInt()]
        man.selectStreetLocation(host.randomiseStreetEntrance(street))
        val script = StreetWalkScript(man, street)
        man.runScript(script)
    }

    fun createMan(manIndex: Int): Moroz {
        var soundPrefix: String?
        val man = host.factory.createMan("moroz") as Moroz
        man.toDisposeOnExit = false
        // The role is MOROZ when the primary name is moroz and this is the primary, or when it is
        // not and this is the secondary. For example, a Cis primary is moroz, its secondary is
        // claus, and a non-Cis primary is claus.
        if (primaryName == "moroz" == (manIndex == PRIMARY)) {
            man.role = Gentleman.MOROZ
            soundPrefix = "moroz"
        } else {
            man.role = Gentleman.CLAUS
            soundPrefix = "claus"
        }
        // Three tap sound names built from the prefix and the numbers 1 to 3.
        val names = Array(3) { "$soundPrefix-${TextBreaker.formatNumber(it + 1)}" }
        man.tapSoundNames = names
        man.particleHost.particleManager = host.streetLife.particleManager
        man.randomise()
        man.onExit.add(onManExit)
        return man
    }

    companion object {
        const val PRIMARY = 0
        const val SECONDARY = 1
        private val SECONDARY_SPAWN_RANGE_MS = FloatRange(5_000f, 5 * 60_000f)

    }
}
