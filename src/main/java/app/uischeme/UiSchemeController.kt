package app.uischeme

import app.layout2.UiManager
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.LandscapeHost

/**
 * Picks the UI's colour scheme from the landscape on show: under a dark sky the HUD's texts are
 * white, under a bright one dark. It writes the scheme into the UI manager's shared properties
 * ("scheme", "color", "alpha", "backgroundColor", "backgroundAlpha") and tells the controls
 * through the manager's change event.
 */
class UiSchemeController(private val uiManager: UiManager, private val landscapeHost: LandscapeHost) {
    private var started = false
    private var scheme: String? = null

    private val contextListener = EventListener<DeltaEvent> {
        update()
    }

    private val landscapeListener = EventListener<Any?> {
        update()
    }

    fun getScheme(): String? = scheme

    fun start() {
        if (started) return
        started = true
        landscapeHost.context.changeEvent.add(contextListener)
        landscapeHost.changeDispatcher.add(landscapeListener)
        update()
    }

    fun update() {
        val dark = landscapeHost.context.skyColors.isDark()
        val value = if (dark) "dark" else "light"
        val properties = uiManager.value_properties
        val changed = value != scheme || properties["color"] == null
        scheme = value
        properties["scheme"] = value
        properties["color"] = if (dark) 0xffffff else 0x222222
        properties["alpha"] = if (dark) 1f else 0.87f
        properties["backgroundColor"] = if (dark) 0x000000 else 0xffffff
        properties["backgroundAlpha"] = 0.4f
        if (changed) {
            uiManager.dispatchChanged()
        }
    }

    fun dispose() {
        if (!started) return
        started = false
        landscapeHost.context.changeEvent.remove(contextListener)
        landscapeHost.changeDispatcher.remove(landscapeListener)
    }
}
