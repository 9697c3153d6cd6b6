package app.screen

import app.landscape.widget.TemperatureIndicator
import app.layout2.Control
import app.weather.inspector.ColorFrameControl
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.options.UiOptions

/**
 * The weather inspector: a sheet under the HUD's column whose header holds the temperature
 * ([TemperatureIndicator], its mark showing the sheet can unfold) and whose folder holds the
 * detail card ([ColorFrameControl]). The folder opens and closes through a transition that a
 * swipe drives step by step ([Screen.startSwipe] .. [Screen.finishSwipe]).
 */
class InspectorFolderController(
    private val screen: Screen,
    private val card: ColorFrameControl,
    val temperature: TemperatureIndicator
) {
    private val folder = Folder()
    private val folderView = FolderView(card)
    private val sheetHeader = SheetHeader(temperature)
    private val container = SheetContainer(this)
    private var inTransition = false
    private var progress = 0f
    private var targetOpen = false
    private var shownOption = UiOptions.Hud.inspector.isVisible

    init {
        container.addChild(sheetHeader)
        container.addChild(folderView)
        folder.setOpen(UiOptions.Hud.inspector.isVisible)
        progress = if (folder.isOpen()) 1f else 0f
        applyProgress()
    }

    fun getFolder(): Folder = folder

    fun getFolderView(): FolderView = folderView

    fun getContainer(): SheetContainer = container

    fun getSheetHeader(): SheetHeader = sheetHeader

    fun isInTransition(): Boolean = inTransition

    fun getProgress(): Float = progress

    fun setProgress(value: Float) {
        progress = min(1f, max(0f, value))
        applyProgress()
    }

    fun startTransition(open: Boolean) {
        inTransition = true
        targetOpen = open
        folderView.setVisible(true)
    }

    /** Ends a transition that reached one end: the folder takes that end's state. */
    fun finishTransition() {
        inTransition = false
        folder.setOpen(progress == 1f)
        update()
    }

    /** Snaps the transition to the given end. */
    fun completeTransition(open: Boolean) {
        progress = if (open) 1f else 0f
        applyProgress()
        finishTransition()
    }

    private fun applyProgress() {
        folderView.alpha = progress
        folderView.setContentVisible(progress > 0f)
        temperature.setExpanded(progress < 1f && !folder.isOpen())
        container.invalidate()
    }

    /**
     * The folder shows only in view mode 0; otherwise the sheet keeps its header alone. The UI
     * options' inspector turning on (the weather bar's action) opens the folder, turning off closes it.
     */
    fun update() {
        val option = UiOptions.Hud.inspector.isVisible
        if (option != shownOption && !inTransition) folder.setOpen(option)
        shownOption = option
        if (!inTransition) {
            progress = if (folder.isOpen() && screen.getViewMode() == 0) 1f else 0f
        }
        folderView.setVisible(screen.getViewMode() == 0)
        applyProgress()
        screen.invalidate()
    }

    fun dispose() {
        if (container.parent == null && !container.isDisposed) {
            container.dispose()
        }
    }

    class Folder {
        private var open = false

        fun isOpen(): Boolean = open

        fun setOpen(value: Boolean) {
            open = value
        }
    }

    /** Holds the detail card; hidden content while the folder is closed. */
    class FolderView(private val card: ColorFrameControl) : Box() {
        init {
            addChild(card)
        }

        override fun doContentVisible(visible: Boolean) {
            card.setVisible(visible)
        }

        override fun doLayout() {
            card.validate()
            updateSize(width, card.height, false)
        }
    }

    /** The sheet's head row: the temperature, and the weather info next to it when asked. */
    class SheetHeader(private val temperature: TemperatureIndicator) : Control() {
        private var infoVisible = false

        override fun doInit() {
            temperature.fontStyle = requireStage().uiManager.getRequiredController().temperatureFontStyle
            addChild(temperature)
        }

        fun isInfoVisible(): Boolean = infoVisible

        fun setInfoVisible(value: Boolean) {
            if (infoVisible == value) return
            infoVisible = value
            invalidate()
        }

        override fun doLayout() {
            temperature.setVisible(true)
            temperature.validate()
            updateSize(width, temperature.height, false)
        }
    }

    /** What the screen asks of the sheet's look: whether it may fold. */
    class SheetStyle(private val container: SheetContainer) {
        private var foldable = true

        fun isFoldable(): Boolean = foldable

        fun setFoldable(value: Boolean) {
            foldable = value
        }

        fun apply() {
            container.invalidate()
        }
    }

    class SheetContainer(private val controller: InspectorFolderController) : Control() {
        private val sheetStyle = SheetStyle(this)
        private var sideMargin = 0

        fun getSheetStyle(): SheetStyle = sheetStyle

        fun setSideMargin(value: Int) {
            if (sideMargin == value) return
            sideMargin = value
            invalidate()
        }

        /** Unfolded: the folder is open (or a foldless sheet always shows it). */
        fun isExpanded(): Boolean {
            return controller.folder.isOpen() || !sheetStyle.isFoldable()
        }

        /** The screen was resized: the sheet lays out again at the new width. */
        fun onResized() {
            invalidateAll()
        }

        override fun doLayout() {
            val header = controller.sheetHeader
            val view = controller.folderView
            val w = width - 2 * sideMargin
            header.x = sideMargin.toFloat()
            header.y = 0f
            header.setWidth(w)
            header.validate()
            var h = header.height
            val showFolder = view.isVisible && (isExpanded() || controller.progress > 0f)
            if (showFolder) {
                view.x = sideMargin.toFloat()
                view.y = h
                view.setWidth(w)
                view.validate()
                h += floor(view.height * if (isExpanded()) 1f else controller.progress)
            }
            updateSize(width, h, false)
        }
    }
}
