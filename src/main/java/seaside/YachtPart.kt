/*
 * Controls one yacht crossing a sea channel. doAttachDob builds the "Yaht" sprite, wraps it in a
 * BoatActor in the channel container picked by layerIndex and hooks the frame ticker. launch sets
 * the depth, speed and start edge and starts a ScrollAnimation that the ticker advances. The speed
 * comes from the parent YachtsPart and is read again on weather changes. A crossing that ends
 * uncancelled hands the part back to the parent for disposal.
 */
package seaside

import landscape2.ChangeFlags
import random.MathUtil
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ScrollAnimation
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.core.LandscapePart

class YachtPart(private val layerIndex: Int) : LandscapePart() {
    companion object {
    }

    /**
     * Assigned in doAttachDob; reading it earlier throws because it is lateinit.
     */
    lateinit var boat: BoatActor
        private set
    private var crossing: ScrollAnimation? = null
    /**
     * This listener is added with the dob, so launch must set crossing before the next frame.
     */
    private val tickListener = EventListener<rs.lib.mp.event.Event> {
        val dt = context.renderer.ticker.deltaTime
        crossing!!.tick(dt)
    }
    /**
     * Only a crossing that ran to its end, not one cancelled in doDetach, leads to disposal.
     */
    private val scriptFinishListener = Script.FinishCallback {
        if (crossing!!.isCancelled) return@FinishCallback
        (parent as YachtsPart).disposeYacht(this)
    }

    /**
     * All yachts take the parent's shared speed, scaled by vectorScale.
     */
    private fun updateBoatSpeed() {
        val vs = vectorScale
        val speed = (parent as YachtsPart).speed
        boat.setSpeed(speed * vs)
    }

    private fun update() {
        updateBoatSpeed()
        updateLight()
    }

    private fun updateLight() {
        setDistanceColorTransform(requireDob(), boat.getWorldZ(), "snow")
    }

    override fun doAttachDob() {
        val yachtsPart = requireParent() as YachtsPart
        val container = yachtsPart.sea.channelContainers[layerIndex]
        val dob = buildDobForKeyOrNull("Yaht") as Sprite
        val boat = BoatActor(dob)
        this.boat = boat
        container.addChild(boat)
        val vs = vectorScale
        // The scale is 4 * vs / 2, so 2 at vs 1 and 4 at vs 2.
        boat.setScale(4f * vs / 2)
        boat.projector = yachtsPart.sea.projector
        createdDob = boat
        this.dob = boat
        context.renderer.ticker.onTick.add(tickListener)
    }

    override fun doDetach() {
        context.renderer.ticker.onTick.remove(tickListener)
        crossing?.cancel()
        crossing = null
    }

    /**
     * A weather change refreshes both the speed and the tint; a light-only change refreshes just
     * the tint.
     */
    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.weatherChanged) {
            update()
        } else if (delta.lightChanged) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
        crossing?.setPlay(play)
    }

    /**
     * Unlike the motor vessel, the yacht starts right on minX or maxX rather than half its width
     * outside, and its direction comes from the shared speed rather than a random sign.
     */
    fun launch(immediately: Boolean = false) {
        val vs = vectorScale
        val cc = Sea.channels[layerIndex]
        val wz = MathUtil.interpolate(
            cc.minZ,
            cc.maxZ,
        )
        boat.setWorldZ(wz)
        boat.reflectZ()
        updateBoatSpeed()
        updateLight()
        // Either anywhere in the channel, or at the edge the boat sails in from
        val sx = if (immediately) MathUtil.interpolate(
            cc.minX,
            cc.maxX,

            ) * vs
        else if (boat.vx > 0) {
            cc.minX * vs
        } else {
            cc.maxX * vs
        }

        boat.screenX = sx
        boat.setWorldY(Sea.seaWorldY * vs)
        val crossing = ScrollAnimation(boat)
        this.crossing = crossing
        // The animation starts at minX * vs and spans maxX * vs. For example, minX 70 with vs 2
        // starts at 140.
        crossing.startScreenX = cc.minX * vs
        crossing.scrollRange = cc.maxX * vs
        crossing.onFinishCallback = scriptFinishListener
        crossing.setPlay(isPlay())
        crossing.start()
    }
}
