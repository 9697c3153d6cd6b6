/*
 * Animates seven palm clips, palm1_mc to palm7_mc, and tints them for distance 200. On attach, it
 * wraps each clip in a PalmTree and listens to a WindModel. Every model change pushes a fresh
 * force into each palm's Sway and the context wind speed into its leaves. Detach stops listening
 * and disposes the palm animations, while toggling play reaches the sways, the leaves and the
 * model.
 */
package app.village

import anim.Sway
import landscape2.ChangeFlags
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.SharedColorTransform
import wind.WindModel
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.pow
import kotlin.random.Random

class VillagePalms : LandscapePart() {

    companion object {
    }

    private fun tick() {
        updatePalms()
    }

    private val windModel: WindModel = WindModel()
    private val listener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            tick()
        }
    }


    private fun applyWind(motion: Sway) {
        val wind = windModel.speed
        // A NaN speed leaves the previous force in place.
        if (wind.isNaN()) {
            return
        }
        // Force is 1.5 to 1.7 times |wind|^1.2, signed like the wind: wind 4 gives 4^1.2 ≈ 5.28,
        // so the force is about 7.9 to 9.0, drawn anew for each palm on each change.
        var forcePower = 1.5f + 0.2f * Random.nextFloat()
        var windPower = kotlin.math.abs(wind).toDouble().pow(1.2)
        var force = (forcePower * windPower).toFloat()
        if (wind < 0) force = -force
        motion.force = force
    }

    private fun updatePalms() {
        for (palm in palms) {
            applyWind(palm.motion)
            palm.leaves.setWind(context.getWindSpeed())
        }
    }

    private var palms: Array<PalmTree> = emptyArray()
    private fun update() {
        // One shared transform is filled once and applied to all seven palms.
        val colorTransform = SharedColorTransform.obtain().values
        context.findColorTransform(colorTransform, 200f)
        for (i in 1..7) {
            val palm = container.getChildByName("palm${i}_mc")
            DisplayUtil.applyColorTransform(palm, colorTransform)
        }
    }

    override fun doAttach() {
        windModel.setContext(context)
        windModel.onChange.add(listener)
        windModel.setPlay(isPlay())
        val tmp = ArrayList<PalmTree>()
        for (i in 1..7) {
            val palm = container.getChildByNameOrNull("palm${i}_mc") as DisplayObjectContainer
            val motion = PalmTree(palm)
            motion.leaves.setPlaying(isPlay())
            tmp.add(motion)
        }
        palms = tmp.toTypedArray()
        update()
    }

    override fun doDetach() {
        windModel.setContext(null)
        windModel.onChange.remove(listener)
        for (palm in palms) {
            palm.update()
        }
        // Emptying the array makes play toggles skip the palms until the next attach rebuilds
        // them.
        palms = emptyArray()
    }

    override fun doDispose() {
        windModel.dispose()
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.lightChanged) {
            update()
        }
    }

    override fun doPlay(play: Boolean) {
        for (palm in palms) {
            palm.motion.setPlaying(play)
            palm.leaves.setPlaying(play)
        }
        windModel.setPlay(play)
    }
}
