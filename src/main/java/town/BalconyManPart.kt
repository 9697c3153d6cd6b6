/*
 * Shows at most one man on a balcony, spawned after a random delay and removed when his balcony
 * script ends. doStart must run first, because it creates the DurationScript timer that
 * updateSpawnScript and doDispose use. When the timer finishes without being cancelled, spawnMan
 * places a man and starts a ManBalconyScript. When that script finishes, manSpawnListener disposes
 * the man, clears the man field and reschedules the timer. Detaching cancels the timer and drops
 * the man. The man field is the shared state that every path checks.
 */
package town

import random.MathUtil
import app.bridge.FloatRange
import base.PlatformLog
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.DurationScript
import rs.lib.mp.script.Script
import util.Check
import elrolin.TownLandscape
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManBalconyScript
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.gl.landscape.core.LandscapePart

class BalconyManPart : LandscapePart() {
    private var man: Man? = null

    private lateinit var spawnScript: DurationScript

    private val scriptListener = object : Script.FinishCallback {
        override fun onEvent(s: Script) {
            if (s.isCancelled) return
            spawnMan()
            // Once a man is set, this call does not start a new timer, so there is no second spawn
            // while he is out.
            updateSpawnScript()
        }
    }

    private val manSpawnListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val event = e as Script.ScriptEvent
            // The listener removes itself so that each balcony script triggers it only once.
            event.script.onFinishSignal.remove(this)
            val man = this@BalconyManPart.man
            // Skips dispose if the man is already disposed.
            if (man != null && !man.isDisposed) {
                man.dispose()
            }
            this@BalconyManPart.man = null
            updateSpawnScript()
        }
    }

    private fun pickRandomMan(): Man {
        val ls = landscape as TownLandscape
        return ls.getStreetLife().menController.randomise(1)
    }

    private fun respawnMan() {
        spawnMan()
    }

    private fun spawnMan() {
        // The "r" event also goes through here, so while a man is present it only logs and
        // returns.
        man?.let {
            PlatformLog.info("Balcony.spawn(), Balcony is busy")
            return
        }

        val vectorScale = vectorScale
        val man = pickRandomMan()
        // The start value is truncated to an integer. With vectorScale 1.5, startX is 60 and endX
        // is 15.
        val startX = (40 * vectorScale).toInt()
        man.projector = null
        man.screenX = startX.toFloat()
        man.screenY = 209f * vectorScale
        man.setScale((man.getScale() * 0.9).toFloat())
        man.isZOrderUpdateEnabled = false
        // At index 0 the man is the first child of the container, so the other children are drawn
        // over him.
        container.addChildAt(man, 0)
        this.man = man

        val script = ManBalconyScript(man)
        script.startX = startX
        script.endX = (10 * vectorScale).toInt()
        script.onFinishSignal.add(manSpawnListener)
        man.runScript(script)
    }

    private fun updateSpawnScript() {
        // Starts the timer only if street spawning is on, no man is present and the part is
        // playing. Otherwise any running timer is cancelled.
        val spawnMan = StreetLife.spawnMen && man == null && isPlay()
        if (spawnMan) {
            // Cancelling first lets the new random duration take effect.
            if (spawnScript.isRunning) {
                spawnScript.cancel()
            }
            // Each wait is drawn from 1000 to 600000 and truncated; a draw of 2500.8 becomes 2500.
            spawnScript.setDuration(MathUtil.randomInRange(spawnDelay).toLong())
            spawnScript.setPlay(true)
            spawnScript.start()
        } else if (spawnScript.isRunning) {
            spawnScript.cancel()
        }
    }

    override fun doAttach() {
        updateSpawnScript()
    }

    override fun doDetach() {
        if (spawnScript.isRunning) spawnScript.cancel()
        man?.dispose()
        man = null
    }

    override fun doDispose() {
        // spawnScript only exists after doStart, so touching it on an unstarted part would throw.
        if (!isStarted) return
        spawnScript.onFinishCallback = null
    }

    override fun doSpecialEvent(event: String): Boolean {
        if (Check.isEqual(event, "r")) {
            respawnMan()
            return true
        }
        return false
    }

    override fun doStart() {
        spawnScript = DurationScript()
        spawnScript.setTicker(context.renderer.ticker)
        spawnScript.onFinishCallback = scriptListener
    }

    companion object {
        private val spawnDelay = FloatRange(1000f, 600000f)
    }
}
