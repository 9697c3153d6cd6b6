package wind

import landscape2.ChangeFlags
import landscape2.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * The wind a landscape shows: its speed in m/s, signed by direction (positive blows to the
 * right), read from the context's weather. onChange fires when the speed changes.
 */
class WindModel {
    val onChange = Signal<Any?>()
    var speed = 0f
        private set
    var isPlay = false
        private set
    private var context: LandscapeContext? = null

    private val contextListener = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            val flags = e.value as ChangeFlags
            if (flags.allChanged || flags.weatherChanged) update()
        }
    }

    fun setContext(value: LandscapeContext?) {
        context?.changeEvent?.remove(contextListener)
        context = value
        value?.changeEvent?.add(contextListener)
        update()
    }

    fun setPlay(value: Boolean) {
        isPlay = value
    }

    private fun update() {
        val v = context?.getWindSpeed() ?: 0f
        if (v == speed) return
        speed = v
        onChange.dispatch(null)
    }

    fun dispose() {
        setContext(null)
        onChange.clear()
    }
}
