/*
 * Builds a PineGroup for every pine container under this part's display object and swings them all
 * on a repeating timer. The timer runs only while the landscape plays and the wind is nonzero.
 * Landscape changes go to every group first, and then the timer state is rechecked.
 */
package app.landscape.pine

import timer.DelayTimer
import landscape2.ChangeFlags
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import app.bridge.BuildFlags
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableMaterialPart

class PineLandscape : LandscapePart("pine_mc") {
    private var groups: ArrayList<PineGroup> = ArrayList()
    /**
     * The interval scales with BuildFlags.timeScale.
     */
    private val timer = DelayTimer((BuildFlags.timeScale * 33.333332f).toLong())
    private val listener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            tick()
        }
    }

    private fun updateAnimationState() {
        // With still air, swing would add zero to every phase, so the timer is stopped instead.
        val value = isPlay() && context.getWindSpeed() != 0f
        timer.setRunning(value)
    }

    private fun tick() {
        for (group in groups) {
            group.swing()
        }
    }

    init {
        timer.event.add(listener)
        add(TappableMaterialPart("trunk_mc", 400f))
    }

    private fun update() {
        updateAnimationState()
    }

    override fun doAttach() {
        // Without a display object there is nothing to animate, and groups is left empty.
        if (dob == null) return
        // Groups are rebuilt on each attach, replacing those from an earlier attach.
        groups = ArrayList()
        val pineDobs = ArrayList<DisplayObjectContainer>()
        val count = container.children.size
        for (i in 0 until count) {
            val child = container.getChildAt(i) as DisplayObjectContainer?
            if (child != null && child.name != "trunk_mc") {
                pineDobs.add(child)
            }
        }
        pineDobs.forEach {
            val c = PineGroup(context, it, vectorScale)
            groups.add(c)
        }
        update()
    }

    override fun doDetach() {
        timer.stop()
        groups.forEach {
            it.reset()
        }
    }

    override fun doDispose() {
        timer.event.remove(listener)
        timer.stop()
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (!isAttached) {
            return
        }
        for (group in groups) {
            group.onLandscapeChange(delta)
        }
        // Wind may have dropped to zero or risen from it, so the timer state is rechecked after
        // the groups have updated.
        if (delta.allChanged || delta.weatherChanged) {
            update()
        }
    }

    override fun doPlay(play: Boolean) {
        updateAnimationState()
    }

    companion object {
    }
}
