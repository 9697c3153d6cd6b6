package garland

import landscape2.ChangeFlags
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import timer.DelayTimer
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A garland of lamps on a house or a tree. It shows while the sky is dark; then, while the
 * landscape plays, its lamps (the children of its display object) twinkle once each interval ms:
 * a lamp is at highLevel alpha when its index plus the step is a multiple of variant + 1, and at
 * lowLevel otherwise, so variant 1 alternates every other lamp.
 */
class GarlandItem(path: String) : LandscapePart(path) {
    var interval = 1000
        set(value) {
            field = value
            timer.setDelay(value.toLong())
        }
    var lowLevel = 0.4f
    var highLevel = 1f
    private var variant = 1
    private var step = 0
    private val timer = DelayTimer(1000L)

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            step++
            updateLamps()
        }
    }

    init {
        timer.onTick.add(tickListener)
    }

    fun setVariant(value: Int) {
        variant = value
    }

    /**
     * Whether the lamp at index is bright at the current step.
     */
    fun isLampBright(index: Int): Boolean = (index + step) % (variant + 1) == 0

    private fun update() {
        val dob = dob ?: return
        val isDark = context.skyColors.isDark()
        dob.isVisible = isDark
        timer.setRunning(isDark && isPlay())
        if (!isDark) return
        setDistanceColorTransform(dob, findDistance(), "light")
        updateLamps()
    }

    /**
     * Its own distance, else that of the nearest part above it that has one.
     */
    private fun findDistance(): Float {
        var part: LandscapePart? = this
        while (part != null && part.distance.isNaN()) part = part.parent
        return part?.distance ?: 200f
    }

    private fun updateLamps() {
        if (dob == null) return
        val lamps = container.children
        for (i in lamps.indices) {
            lamps[i].alpha = if (isLampBright(i)) highLevel else lowLevel
        }
    }

    override fun doAttach() {
        update()
    }

    override fun doDetach() {
        timer.stop()
    }

    override fun doDispose() {
        timer.dispose()
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.lightChanged) update()
    }

    override fun doPlay(play: Boolean) {
        timer.setRunning(play && dob?.isVisible == true)
    }
}
