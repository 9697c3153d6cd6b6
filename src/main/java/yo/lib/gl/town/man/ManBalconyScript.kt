/*
 * Sends a man across a balcony in profile. A walk sub-script takes him to endX, a random wait
 * follows, and a second walk returns him to startX. After that the script finishes and reports the
 * man as exited, unless it was cancelled. state tells onWalkFinish whether the walk that ended was
 * the way out or the way back, and startX and endX must be set before start.
 */
package yo.lib.gl.town.man

import rand.Random2
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.DurationScript
import rs.lib.mp.script.Script.ScriptEvent
import yo.lib.gl.creature.WalkBehavior

class ManBalconyScript(man: Man) : ManScript(man) {
    private var waitScript: DurationScript? = null
    var startX = 0
    var endX = 0
    /**
     * The values are 1 for entering, 2 for watching and 3 for exiting, matching the companion
     * constants.
     */
    private var state = 1

    override fun doFinish() {
        // A cancelled script does not report the man as exited.
        if (isCancelled) return
        man.exited()
    }

    override fun doStart() {
        man.body.selectArmature("Profile")
        man.direction = 1
        state = 1
        var walkScript = WalkBehavior(man)
        walkScript.setTargetX(endX.toFloat())
        walkScript.checkTargetOnTick = true
        walkScript.onFinishSignal.add(onWalkFinish)
        runSubScript(walkScript)
    }

    private val onWalkFinish: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val event = event as ScriptEvent?
            val script = (event as ScriptEvent).script
            // The listener removes itself so that it answers each walk script only once.
            script.onFinishSignal.remove(this)
            if (script.isCancelled) return
            if (state == ENTERING) {
                state = 2
                var timeUnit = 1000.toFloat()
                var random = Random2
                // The normal wait is 1 to 11 seconds; with a 1% chance it is 10 to 110 seconds
                // instead.
                var timer = random.nextDouble() * 10 * timeUnit + timeUnit
                if (random.nextDouble() < 0.01) {
                    timer = 10000 + random.nextDouble() * 100 * timeUnit
                }
                var waitScript = DurationScript(timer.toLong())
                waitScript.onFinishSignal.add(onWaitFinish)
                runSubScript(waitScript)
                this@ManBalconyScript.waitScript = waitScript
            } else if (state == EXITING) {
                finish()
            }
        }
    }

    private val onWaitFinish: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val event = event as ScriptEvent?
            val script = (event as ScriptEvent).script
            if (script.isCancelled) return
            // Setting state 3 makes the end of the return walk finish the script.
            state = 3
            var waitScript = checkNotNull(this@ManBalconyScript.waitScript)
            waitScript.onFinishSignal.remove(this)
            this@ManBalconyScript.waitScript = null
            var walkScript = WalkBehavior(man)
            walkScript.setTargetX(startX.toFloat())
            walkScript.checkTargetOnTick = true
            walkScript.onFinishSignal.add(onWalkFinish)
            runSubScript(walkScript)
        }
    }

    companion object {
        private const val ENTERING = 1
        private const val WATCHING = 2
        private const val EXITING = 3
    }
}
