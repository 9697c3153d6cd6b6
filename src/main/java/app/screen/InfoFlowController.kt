package app.screen

import app.layout2.Control
import rs.lib.mp.pixi.DisplayObject

/**
 * The flow of info cards under the HUD (notices the app puts in front of the landscape), centred
 * on the screen and stacked top down. Shown in view mode 0 only.
 */
class InfoFlowController(private val screen: Screen) {
    private val container = FlowContainer()

    fun getContainer(): Control = container

    fun addInfo(item: DisplayObject) {
        container.addChild(item)
        screen.invalidate()
    }

    fun removeInfo(item: DisplayObject) {
        if (item.parent === container) {
            container.removeChild(item)
            screen.invalidate()
        }
    }

    fun setTop(value: Float) {
        container.y = value
        container.x = 0f
        container.setWidth(screen.width)
        container.validate()
    }

    fun update() {
        container.setVisible(screen.getViewMode() == 0)
    }

    fun dispose() {
        if (container.parent == null && !container.isDisposed) {
            container.dispose()
        }
    }

    private class FlowContainer : Control() {
        init {
            name = "infoFlow"
        }

        override fun doLayout() {
            var y = 0f
            for (child in getChildren()) {
                if (!child.isVisible) continue
                if (child is Control) child.validate()
                child.x = ((width - rs.lib.mp.pixi.DisplayUtil.widthOf(child)) / 2f).toInt().toFloat()
                child.y = y
                y += rs.lib.mp.pixi.DisplayUtil.heightOf(child)
            }
            updateSize(width, y, false)
        }
    }
}
