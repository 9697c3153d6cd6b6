package app.landscape.widget

import app.menu.FontStyle
import app.menu.TextField
import app.menu.TextFieldFactory
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A text that floats over the landscape for a while: it fades in at its start point, grows from
 * the start to the end scale and (in mode 1) rises while it lasts, then fades out and takes itself
 * off its host. [onHideStart] fires when the fade-out begins, [onFinish] once it is gone.
 */
class FloatingMessage(fontStyle: FontStyle, private val host: DisplayObjectContainer) : DisplayObjectContainer() {
    val textField: TextField = TextFieldFactory.create(fontStyle)
    val onHideStart = Signal()
    val onFinish = Signal()
    private var centerX = 0f
    private var startY = 0f
    private var mode = 0
    private var startScale = 1f
    private var endScale = 1f
    private var duration = 3000L
    private var textAlpha = 1f
    private var elapsed = 0L
    private var hiding = false
    private var running = false

    private val tickListener = EventListener<Event> {
        val stage = stage ?: return@EventListener
        // A long pause counts as one tenth of a second, so the message is not skipped over.
        elapsed += minOf(100L, stage.renderer.ticker.getDelta())
        update()
    }

    init {
        addChild(textField)
    }

    fun setCenterX(value: Float) { centerX = value }
    fun setStartY(value: Float) { startY = value }
    /** 0: stays in place, 1: rises by its own height times the end scale. */
    fun setMode(value: Int) { mode = value }
    fun setStartScale(value: Float) { startScale = value }
    fun setEndScale(value: Float) { endScale = value }
    fun setDuration(value: Long) { duration = value }
    fun setTextColor(value: Int) { textField.setColor(value) }
    fun setTextAlpha(value: Float) { textAlpha = value }

    fun isRunning(): Boolean = running

    fun start() {
        check(!running) { "already started" }
        running = true
        elapsed = 0L
        hiding = false
        host.addChild(this)
        requireStage().renderer.ticker.onTick.add(tickListener)
        update()
    }

    private fun update() {
        val phase = minOf(1f, elapsed.toFloat() / duration)
        val scale = startScale + (endScale - startScale) * phase
        textField.pivotX = textField.width / 2f
        textField.pivotY = textField.height / 2f
        textField.scaleX = scale
        textField.scaleY = scale
        x = centerX
        y = startY + textField.height * scale / 2f
        if (mode == 1) {
            y -= textField.height * endScale * phase
        }
        // Fades in over the first fifth and out over the last third of the duration.
        alpha = textAlpha * when {
            phase < 0.2f -> phase / 0.2f
            phase > 2f / 3f -> (1f - phase) * 3f
            else -> 1f
        }
        if (!hiding && phase > 2f / 3f) {
            hiding = true
            onHideStart.dispatch(null)
        }
        if (phase >= 1f) {
            finish()
        }
    }

    private fun finish() {
        if (!running) return
        running = false
        stage?.renderer?.ticker?.onTick?.remove(tickListener)
        parent?.removeChild(this)
        onFinish.dispatch(null)
    }
}
