/*
 * A Box that follows landscape context changes only while its content is visible. Showing it
 * subscribes a listener to the context's change event, hiding it unsubscribes, and each delta is
 * passed to the subclass's onContextDelta.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.Box
import landscape2.LandscapeContext
import app.sound.SoundManager

abstract class LandscapeDisplayObject(
    private val landscapeContext: LandscapeContext
 ) : Box() {

    protected abstract fun onContextDelta(delta: DeltaEvent)

    private val contextListener = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            onContextDelta(e as DeltaEvent)
        }
    }

    override fun isContentVisible(): Boolean {
        return super.isContentVisible()
    }

    protected fun getLandscapeContext(): LandscapeContext {
        return this.landscapeContext
    }

    val settings: SoundManager
        get() = landscapeContext.soundManager

    override fun setContentVisible(value: Boolean) {
        // Returning on an unchanged value keeps the listener from being added or removed twice.
        if (super.isContentVisible() == value) return
        super.setContentVisible(value)
        if (value) {
            landscapeContext.changeEvent.add(contextListener)
        } else {
            landscapeContext.changeEvent.remove(contextListener)
        }
    }
}
