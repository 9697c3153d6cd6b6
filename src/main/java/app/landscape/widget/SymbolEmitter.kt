package app.landscape.widget

import kotlin.random.Random
import landscape2.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.DisplayObject

/**
 * Lets a number of symbols (sprites of the UI atlas, e.g. "Heart") rise in its area over the
 * landscape: each appears at a random point, grows from the symbol scale up to the max scale and
 * fades in and out. After [setDuration] ms no new symbol starts; once the last is gone the emitter
 * takes itself off its parent and fires [onFinish].
 */
class SymbolEmitter(val landscapeContext: LandscapeContext) : Box() {
    val onFinish = Signal()
    private var symbolName = "Heart"
    private var symbolScale = 1f
    private var maxSymbolScale = 2f
    private var symbolAlpha = 1f
    private var duration = 3000L
    private var count = 5
    private var elapsed = 0L
    private var started = 0
    private var running = false
    private val symbols = ArrayList<DisplayObject>()
    private val phases = ArrayList<Float>()

    private val tickListener = EventListener<Event> {
        val stage = stage ?: return@EventListener
        tick(minOf(100L, stage.renderer.ticker.getDelta()))
    }

    fun getSymbolName(): String = symbolName
    fun setSymbolName(value: String) { symbolName = value }
    fun getSymbolScale(): Float = symbolScale
    fun setSymbolScale(value: Float) { symbolScale = value }
    fun setMaxSymbolScale(value: Float) { maxSymbolScale = value }
    fun setSymbolAlpha(value: Float) { symbolAlpha = value }
    fun setDuration(value: Long) { duration = value }
    fun setCount(value: Int) { count = value }

    fun isRunning(): Boolean = running

    /** Starts on the stage; the emitter must have been added to its parent. */
    fun start() {
        check(stage != null) { "emitter is not on a stage" }
        running = true
        elapsed = 0L
        started = 0
        requireStage().renderer.ticker.onTick.add(tickListener)
    }

    private fun lifetime(): Long = maxOf(1L, duration / 2)

    private fun tick(dt: Long) {
        elapsed += dt
        // Symbols start evenly spread over the first half of the duration.
        val due = if (count <= 0) 0 else minOf(count, (elapsed * count * 2 / maxOf(1L, duration)).toInt() + 1)
        while (started < due) {
            addSymbol()
            started++
        }
        var i = 0
        while (i < symbols.size) {
            val symbol = symbols[i]
            val phase = phases[i] + dt.toFloat() / lifetime()
            if (phase >= 1f) {
                removeChild(symbol)
                symbols.removeAt(i)
                phases.removeAt(i)
                continue
            }
            phases[i] = phase
            val scale = symbolScale + (maxSymbolScale - symbolScale) * phase
            symbol.scaleX = scale
            symbol.scaleY = scale
            symbol.alpha = symbolAlpha * (1f - kotlin.math.abs(phase - 0.5f) * 2f)
            i++
        }
        if (started >= count && symbols.isEmpty()) {
            finish()
        }
    }

    private fun addSymbol() {
        val tree = stage?.uiAtlas ?: return
        val symbol = tree.tryGetDisplayObject(symbolName) ?: return
        symbol.pivotX = rs.lib.mp.pixi.DisplayUtil.widthOf(symbol) / 2f
        symbol.pivotY = rs.lib.mp.pixi.DisplayUtil.heightOf(symbol) / 2f
        symbol.x = width * Random.nextFloat()
        symbol.y = height * Random.nextFloat()
        symbol.alpha = 0f
        symbols.add(symbol)
        phases.add(0f)
        addChild(symbol)
    }

    fun finish() {
        if (!running) return
        running = false
        stage?.renderer?.ticker?.onTick?.remove(tickListener)
        parent?.removeChild(this)
        onFinish.dispatch(null)
    }
}
