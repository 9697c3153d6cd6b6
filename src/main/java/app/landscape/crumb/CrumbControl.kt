package app.landscape.crumb

import app.layout2.ButtonControl
import app.screen.Screen
import rs.lib.mp.event.EventListener

/**
 * The crumb in the screen's actions row that names the landscape on show and its author (from
 * the landscape's manifest); hidden when the manifest names none.
 */
class CrumbControl(private val screen: Screen) : ButtonControl() {
    private val landscapeListener = EventListener<Any?> {
        updateText()
    }

    init {
        name = "crumb"
        setInteractive(false)
    }

    private fun updateText() {
        val info = screen.landscape.getLandscapeInfo()
        val manifest = if (info != null && info.hasManifest) info.manifest else null
        val name = manifest?.name ?: ""
        text = name
        setVisible(name.isNotEmpty())
    }

    override fun doStageAdded() {
        fontStyle = requireStage().uiManager.getRequiredController().mediumFontStyle
        super.doStageAdded()
        screen.landscapeHost.changeDispatcher.add(landscapeListener)
        updateText()
    }

    override fun doStageRemoved() {
        screen.landscapeHost.changeDispatcher.remove(landscapeListener)
        super.doStageRemoved()
    }
}
