/*
 * Shows a house in the village scene, with an optional garland, and switches its window light by
 * time of day and by the resident's sleep schedule. On attach, a SleepMonitor is built from the
 * resident's sleep and wake hours. Its events, like light or astro changes in the context, call
 * back into the light update. The light shows only when the sky is dark and the monitor state is
 * "wake", and the tower kind adds a day-of-week check on top of that.
 */
package app.village

import garland.GarlandItem
import landscape2.ChangeFlags
import rs.lib.mp.event.EventListener
import timing.SleepEvent
import time.SleepMonitor
import time.TimeUtils
import yo.lib.mp.gl.landscape.core.LandscapePart

class House(name: String, private val info: ResidentInfo) : LandscapePart(name) {
    private lateinit var sleepMonitor: SleepMonitor
    private var garland: GarlandItem = GarlandItem("garland_mc")

    init {
        if (info.hasGarland) {
            add(garland)
        }
    }

    private val listener: EventListener<SleepEvent?> = object : EventListener<SleepEvent?> {
        override fun onEvent(value: SleepEvent?) {
            updateLightVisibility()
        }
    }

    private fun updateLight() {
        setDistanceColorTransform(container.getChildByName("body_mc"), 200f)
        updateLightVisibility()
    }

    private fun updateLightVisibility() {
        val light = container.getChildByNameOrNull("light_mc") ?: return
        val isNight = context.skyColors.isDark()
        val isWake = sleepMonitor.state == "wake"
        var visible = isNight && isWake
        if ("tower" == info.kind) {
            // The tower is lit only on day-of-week values 7 and 1
            val dayOfWeek = TimeUtils.dayOfWeek(context.moment.getLocalTime())
            visible = visible && (dayOfWeek == 7 || dayOfWeek == 1)
        }
        light.isVisible = visible
        // A hidden light skips its tint.
        if (!visible) return
        setDistanceColorTransform(light, 200f, "light")
    }

    override fun doAttach() {
        // The monitor must exist before updateLight runs, because the visibility check reads its
        // state.
        sleepMonitor = SleepMonitor(context.moment)
        sleepMonitor.dispatcher.add(listener)
        val tmp = ArrayList<SleepEvent>()
        tmp.add(SleepEvent(info.sleepHour, "sleep"))
        tmp.add(SleepEvent(info.wakeHour, "wake"))
        sleepMonitor.setEvents(tmp)
        updateLight()
    }

    override fun doDetach() {
        sleepMonitor.dispatcher.remove(listener)
        sleepMonitor.dispose()
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.lightChanged || delta.delta?.astro == true) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
    }
}
