package app.screen

import app.landscape.control.TransparentControl
import app.layout2.Control
import app.menu.TextField
import app.menu.TextFieldFactory
import app.model.AppWindow
import app.time.TimeFormatter
import kotlin.math.floor
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject
import timepanel.TimeBar
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The time bar under the weather panel: the local time of the screen's moment over a thin strip
 * ([TimeBar]), with a cursor at the moment's hour of the day. It fades while a swipe moves the
 * HUD ([Screen.onSwipeProgress]).
 */
class TimeBarController(private val win: AppWindow) {
    private val bar = TimeBarView(win.glModel.momentModel)

    fun getTimeBar(): TimeBarView = bar

    fun getContainer(): Control = bar

    fun getSwipeArea(): DisplayObject = bar

    fun dispose() {
        if (bar.parent == null && !bar.isDisposed) {
            bar.dispose()
        }
    }

    /** The cursor that marks the moment's hour on the strip. */
    class TimeCursor : ColorRect() {
        private var fade = 1f

        fun getFade(): Float = fade

        fun setFade(value: Float) {
            fade = value
            alpha = value
        }
    }

    class TimeBarView(private val momentModel: MomentModel) : TransparentControl() {
        private val strip = TimeBar(this)
        private val cursor = TimeCursor()
        private lateinit var label: TextField
        private val formatter = TimeFormatter(true)

        private val momentListener = EventListener<Event> {
            updateLabel()
        }

        init {
            name = "timeBar"
            setInteractive(true)
        }

        fun getCursor(): TimeCursor = cursor

        override fun doInit() {
            val registry = requireStage().uiManager.getRequiredController()
            label = TextFieldFactory.create(registry.smallFontStyle)
            addChild(label)
            addChild(strip)
            addChild(cursor)
        }

        private fun updateLabel() {
            if (!isInitialized) return
            label.setText(formatter.format(momentModel.moment.getLocalTime()))
            invalidate()
        }

        override fun doLayout() {
            val scale = requireStage().uiManager.dpiScale
            val h = floor(label.height + 12 * scale)
            if (height != h) {
                updateSize(width, h, false)
            }
            super.doLayout()
            label.x = floor(8 * scale)
            label.y = floor(4 * scale)
            strip.layout()
            // The cursor sits at the moment's hour of the day: 18:00 is at three quarters of the width.
            val cursorWidth = floor(4 * scale)
            cursor.setSize(cursorWidth, floor(6 * scale))
            cursor.x = floor((width - cursorWidth) * (momentModel.moment.getLocalRealHour() / 24f))
            cursor.y = height - cursor.height
        }

        override fun doStageAdded() {
            super.doStageAdded()
            momentModel.moment.onChange.add(momentListener)
            updateLabel()
        }

        override fun doStageRemoved() {
            momentModel.moment.onChange.remove(momentListener)
            super.doStageRemoved()
        }
    }
}
