/*
 * Drives one motor vessel across a sea channel. doAttachDob builds the vessel clip, wraps it in a
 * BoatActor and puts it in the parent's channel container. launch then sets the depth, speed and
 * start x and starts a ScrollAnimation, which the frame listener advances by the renderer's delta
 * time. When a crossing finishes without being cancelled, the parent MotorVesselsPart disposes
 * this part. A separate DelayTimer plays the horn through the parent's sound pool and reschedules
 * itself while playing, and doDetach removes the frame hook, cancels the crossing and stops that
 * timer.
 */
package seaside

import timer.DelayTimer
import landscape2.ChangeFlags
import random.MathUtil
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ScrollAnimation
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * layerIndex picks both the entry of Sea.channels used for the depth and x range and the channel
 * container the actor is added to.
 */
class MotorVesselPart(
    private val layerIndex: Int
) : LandscapePart() {
    companion object {
    }

    /**
     * Set only in doAttachDob, so the checkNotNull calls in playHorn, updateLight and launch throw
     * if they run before the dob is attached.
     */
    private var boat: BoatActor? = null
    /**
     * Replaced by each launch and cleared on detach; the frame listener and the finish callback
     * expect it to be set.
     */
    private var crossing: ScrollAnimation? = null
    /**
     * Becomes true at the first horn, from the timer or the special event, and switches
     * scheduleNextHorn to the longer wait range.
     */
    private var hornSounded: Boolean = false
    private val timer = DelayTimer(1000, 1)
    private val tickListener = EventListener<rs.lib.mp.event.Event> {
        playHorn()
        scheduleNextHorn()
    }
    /**
     * A crossing cancelled in doDetach does not dispose the vessel; only a crossing that ran to
     * its end is handed to the parent for disposal.
     */
    private val scriptFinishListener = Script.FinishCallback {
        if (checkNotNull(crossing).isCancelled) return@FinishCallback
        (parent as MotorVesselsPart).disposeVessel(this)
    }
    /**
     * The frame hook is added in doAttach, so launch must set crossing before the next frame tick.
     */
    private val frameListener = EventListener<rs.lib.mp.event.Event> {
        val dt = context.renderer.ticker.deltaTime
        checkNotNull(crossing).tick(dt)
    }

    /**
     * Takes a magnitude from MathUtil.interpolate(2, 4) and flips its sign with even odds, so for
     * example 3 becomes -3 about half the time and the vessel heads either way.
     */
    private fun randomDirectionSpeed(): Float {
        val speed = MathUtil.interpolate(
            2f,
            4f
        )
        if (Math.random() < .5) return -speed
        return speed

    }

    /**
     * Pans by screen position: screenX / landWidth * 2 - 1 maps the left edge to -1, the middle to
     * 0 and the right edge to 1. For example, x 300 on land 1200 wide gives -0.5.
     */
    private fun playHorn() {
        hornSounded = true
        val sw = view.landWidth.toFloat()
        val wx = checkNotNull(boat).screenX
        val pv = (parent as MotorVesselsPart)
        pv.soundPool.playSound("yolib/motor_vessel_horn_1", .2f, wx / sw * 2 - 1, 0)
    }

    /**
     * The timer is reset before the play check, so a pending horn never fires while paused.
     */
    private fun scheduleNextHorn() {
        val play = isPlay()
        timer.reset()

        if (!play) return

        // The first horn comes within 0 to 120 seconds and later ones 120 to 300 seconds apart.
        // The value is in seconds until it is multiplied by 1000, so 150 becomes 150000 ms.
        var range = if (hornSounded) MathUtil.interpolate(
            120f,
            300f
        )
        else MathUtil.interpolate(0f, 120f)
        range *= 1000
        var delay = range.toLong()

        // Once in a while the horn sounds again after just a second
        if (Math.random() < .02f) {
            delay = 1000
        }
        timer.setDelay(delay)
        timer.start()
        timer.resume()
    }

    /**
     * body_mc is looked up inside the child named "dob" set in doAttachDob, while light_mc is
     * looked up on container itself and may be absent, in which case only the body is tinted.
     */
    private fun updateLight() {
        val vessel = checkNotNull(boat)
        val dob = container
        val v = dob.getChildByName("dob") as DisplayObjectContainer
        var mc = v.getChildByName("body_mc")
        setDistanceColorTransform(mc, vessel.getWorldZ(), "snow")
        mc = dob.getChildByNameOrNull("light_mc") ?: return
        val lightOn = context.skyColors.isDark()
        mc.setVisible(lightOn)
        if (!lightOn) return
        setDistanceColorTransform(mc, vessel.getWorldZ(), "light")
    }

    override fun doAttach() {
        timer.dispatcher.add(tickListener)

        scheduleNextHorn()
        val ticker = context.renderer.ticker
        ticker.onTick.add(frameListener)
    }

    /**
     * The built clip is named "dob" so updateLight can find it, then the BoatActor wrapping it
     * becomes this part's dob and uses the sea's projector.
     */
    override fun doAttachDob() {
        val p = requireParent() as MotorVesselsPart
        val container = p.sea.channelContainers[layerIndex]
        var dob = buildDobForKey("MotorVessel")
        dob.name = "dob"
        val boat = BoatActor(dob)
        dob = boat
        container.addChild(dob)
        boat.setScale(10.5f)
        boat.projector = p.sea.projector
        createdDob = dob
        this.dob = dob
        this.boat = boat
    }

    /**
     * If the finish callback fires on cancel, isCancelled makes it skip disposal.
     */
    override fun doDetach() {
        context.renderer.ticker.onTick.remove(frameListener)
        crossing?.cancel()
        crossing = null
        timer.dispatcher.remove(tickListener)
        timer.reset()
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.lightChanged) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
        crossing?.setPlay(play)
    }

    /**
     * Sounds the horn at once and returns true to mark the event handled; the pending timer keeps
     * its delay.
     */
    override fun doSpecialEvent(e: String): Boolean {
        if (e == "seasideMotorVesselHorn") {
            playHorn()
            return true
        }

        return false
    }

    /**
     * The depth is picked between the channel's minZ and maxZ, the speed is scaled by vectorScale,
     * and the animation covers from minX * vs over a range of maxX * vs, following the current
     * play state.
     */
    fun launch(immediately: Boolean = false) {
        val vs = vectorScale
        val cc = Sea.channels[layerIndex]
        val wz = MathUtil.interpolate(
            cc.minZ,
            cc.maxZ
        )
        val vessel = checkNotNull(boat)
        vessel.setWorldZ(wz)
        vessel.reflectZ()
        val s = randomDirectionSpeed()
        vessel.setSpeed(s * vs)
        updateLight()
        // Either anywhere in the channel, or just off-screen on the side the vessel comes from
        val sx = if (immediately) MathUtil.interpolate(
            cc.minX,
            cc.maxX
        ) * vs
        else if (vessel.vx > 0) {
            // Moving right, the vessel starts half its width left of minX so it enters hidden. For
            // example, minX 70, vs 1 and width 40 give 50.
            cc.minX * vs - vessel.getWidth() / 2
        } else {
            // Moving left, it mirrors this: half its width past maxX.
            cc.maxX * vs + vessel.getWidth() / 2
        }

        vessel.screenX = sx
        vessel.setWorldY(Sea.seaWorldY * vs)
        val crossing = ScrollAnimation(vessel)
        this.crossing = crossing
        crossing.startScreenX = cc.minX * vs
        crossing.scrollRange = cc.maxX * vs
        crossing.onFinishCallback = scriptFinishListener
        crossing.setPlay(isPlay())
        crossing.start()
        vessel.setVisible(true)
    }
}
