/*
 * Drives a man seated at a cafe chair, from sitting down until he walks away. doStart claims the
 * chair, switches the body to the "Sit" armature, registers the listeners and starts the timers.
 * doTick counts each timer down by the elapsed time, where -1 means stopped: sips alternate
 * between raising and lowering the glass, and a toast is tried over and over. The stay timer or
 * the leaving timer only marks an exit as pending, and the man leaves once the drinkDown animation
 * has cleared isDrinking. doFinish undoes the chair claim and the listeners, and it needs doStart
 * to have run first because sitArmature is lateinit.
 */
package yo.lib.gl.town.cafe

import app.bridge.FloatRange
import dragonBones.Armature
import dragonBones.events.AnimationEvent
import landscape2.ChangeFlags
import random.MathUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.man.ManScript

class ManCafeScript @JvmOverloads constructor(man: Man, private val location: CafeChairLocation? = null) : ManScript(man) {
    /**
     * True from drinkUp until the drinkDown animation completes; while set, toasts are refused,
     * another drinkUp only reschedules and a pending exit waits.
     */
    private var isDrinking: Boolean = false
    /**
     * Set by either the stay timer or the leaving timer; exitCafe runs on the first tick after
     * that where isDrinking is false.
     */
    private var isExitPending: Boolean = false
    /**
     * Assigned in doStart and read in doFinish, so doFinish without a prior doStart throws.
     */
    private lateinit var sitArmature: Armature

    // -1 means the timer is not running
    private var drinkUpTimer = -1L
    private var drinkDownTimer = -1L
    private var toastTimer = -1L
    /**
     * Stay countdown, drawn from the cafe's stayRange; it only starts when a location exists.
     */
    private var exitTimer = -1L
    /**
     * Runs only while the cafe is closed or the weather is bad, as decided by updateLeaving.
     */
    private var leavingTimer = -1L

    private val onCafeOpenChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateLeaving()
        }
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value
            val flags = delta.value as ChangeFlags
            // Only a full change or a weather change can alter the outcome of isGoodWeather, so
            // other changes are ignored.
            if (flags.allChanged || flags.weatherChanged) {
                updateLeaving()
            }
        }
    }

    private val onAnimationComplete = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            val e = value as AnimationEvent
            // Only the completion of drinkDown ends a sip; completion of drinkUp leaves the flag
            // set.
            if (isDrinking && e.animationName == "drinkDown") {
                isDrinking = false
            }
        }
    }

    private fun canToast(): Boolean {
        // Elvis binds tighter than >=, so a missing location or table counts as 0 men and toasting
        // is refused; at least two men are needed.
        return location?.table?.findMenCount() ?: 0 >= 2 && !isDrinking
    }

    private fun drinkDown() {
        var armature = man.manBody.requireCurrentArmature()
        var animation = armature.animation
        animation.timeScale = 1.toFloat()
        // Plays once, and its "complete" event clears isDrinking through onAnimationComplete.
        animation.gotoAndPlay("drinkDown", 1)
        scheduleDrinkUp()
    }

    private fun drinkUp() {
        // Mid-sip, postpone the next raise instead of restarting the animation.
        if (isDrinking) {
            scheduleDrinkUp()
            return
        }
        this.isDrinking = true
        var armature = man.manBody.requireCurrentArmature()
        var animation = armature.animation
        animation.timeScale = 1.toFloat()
        animation.gotoAndPlay("drinkUp", 1)
        scheduleDrinkDown()
    }

    private fun exitCafe() {
        val location = this.location
        if (location == null) {
            return
        }
        var exitLocation = man.streetLife.menController.randomiseRouteFinish(man, location)
        var route = man.streetLife.menController.randomiseRoute(location, exitLocation)
        var script = ManRouteScript(man, route)
        man.runScript(script)
    }

    private fun scheduleDrinkDown() {
        this.drinkDownTimer = MathUtil.randomInRange(DRINK_DOWN_RANGE).toLong()
    }

    private fun scheduleDrinkUp() {
        this.drinkUpTimer = MathUtil.randomInRange(DRINK_UP_RANGE).toLong()
    }

    private fun scheduleToast() {
        this.toastTimer = MathUtil.randomInRange(TOAST_RANGE).toLong()
    }

    private fun toast() {
        if (!canToast()) {
            return
        }
        // canToast already returned false for a null location, so this check holds.
        val location = checkNotNull(this.location)
        val table = location.table ?: return
        table.requestToast(man)
        drinkUp()
    }

    private fun updateLeaving() {
        var location = this.location
        if (location == null) {
            return
        }
        var cafe = checkNotNull(location.cafe)
        var isUsableNow = cafe.isOpen && cafe.isGoodWeather()
        var haveLeavingTimer = leavingTimer != -1L
        // Only a mismatch changes state. When the cafe is open in good weather and no timer runs
        // (true == true), nothing changes, and the same is true when it is closed and a timer
        // already runs. Usable with a timer cancels it; unusable without one starts a 2000–10000
        // countdown.
        if (isUsableNow == !haveLeavingTimer) {
            return
        }
        if (isUsableNow) {
            leavingTimer = -1L
        } else {
            leavingTimer = MathUtil.randomInRange(LEAVING_RANGE).toLong()
        }
    }

    override fun doFinish() {
        // Release the chair so another man can take it.
        location?.man = null
        sitArmature.removeEventListener("complete", onAnimationComplete)
        if (location != null) {
            checkNotNull(location.cafe).onOpenChange.remove(onCafeOpenChange)
        }
        man.context.changeEvent.remove(onLandscapeContextChange)
    }

    override fun doStart() {
        location?.man = man
        man.canDragUp = false
        // The body must have a "Sit" armature, or this throws.
        var armature = checkNotNull(man.body.selectArmature("Sit"))
        sitArmature = armature
        armature.animation.gotoAndStop("drinkUp")
        armature.addEventListener("complete", onAnimationComplete)
        man.body.isPlay = true
        var streetLife = man.streetLife
        // Avoids adding the same actor to street life twice.
        if (!streetLife.haveActor(man)) {
            streetLife.addActor(man)
        }
        var location = this.location
        if (location != null) {
            val cafe = checkNotNull(location.cafe)
            exitTimer = MathUtil.randomInRange(cafe.stayRange).toLong()
        }
        man.context.changeEvent.add(onLandscapeContextChange)
        if (location != null) {
            checkNotNull(location.cafe).onOpenChange.add(onCafeOpenChange)
        }
        man.body.requireCurrentArmature().animation.stop()
        // The sip and toast schedules run independently of each other.
        scheduleDrinkUp()
        scheduleToast()
    }

    override fun doTap(e: PixiEvent) {
        // Tapping leaves at once, without waiting for a sip to finish.
        exitCafe()
    }

    override fun doTick(deltaTime: Long) {
        // Each timer is reset to -1 before its action runs, so the action can reschedule it. For
        // example, drinkUp while drinking calls scheduleDrinkUp, and resetting afterwards would
        // discard that new delay.
        if (drinkUpTimer != -1L) {
            drinkUpTimer -= deltaTime
            if (drinkUpTimer < 0L) {
                drinkUpTimer = -1L
                drinkUp()
            }
        }
        if (drinkDownTimer != -1L) {
            drinkDownTimer -= deltaTime
            if (drinkDownTimer < 0L) {
                drinkDownTimer = -1L
                drinkDown()
            }
        }
        if (toastTimer != -1L) {
            toastTimer -= deltaTime
            if (toastTimer < 0L) {
                toastTimer = -1L
                toast()
                // Rescheduled whether or not the toast went ahead.
                scheduleToast()
            }
        }
        if (exitTimer != -1L) {
            exitTimer -= deltaTime
            if (exitTimer < 0L) {
                exitTimer = -1L
                this.isExitPending = true
            }
        }
        if (leavingTimer != -1L) {
            leavingTimer -= deltaTime
            if (leavingTimer < 0L) {
                leavingTimer = -1L
                this.isExitPending = true
            }
        }
        if (isExitPending && !isDrinking) {
            exitCafe()
        }
    }

    /**
     * Lets other code make this man drink along, under the same two-men and not-drinking rule as
     * toast.
     */
    fun requestToast() {
        if (!canToast()) {
            return
        }
        drinkUp()
    }

    companion object {
        /**
         * Bounds for random delays, in the same units as the deltaTime passed to doTick.
         */
        private val DRINK_UP_RANGE = FloatRange(5000.0f, 60000.0f)
        private val DRINK_DOWN_RANGE = FloatRange(2000.0f, 4000.0f)
        private val TOAST_RANGE = FloatRange(5000.0f, 60000.0f)
        private val LEAVING_RANGE = FloatRange(2000.0f, 10000.0f)
    }
}
