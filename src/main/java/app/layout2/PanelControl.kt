/*
 * Shows rendering and memory statistics as the text of a button control. The renderer's per-frame
 * event updates the fps field and rebuilds the text only when fps changes. Each Ticker event asks
 * MemoryMonitor to trim, and a size change asks the parent Control to lay out again. These
 * subscriptions are made in doStageAdded and removed in doStageRemoved, both of which rely on
 * requireStage.
 */
package app.layout2

import system.MemoryInfo
import memory.MemoryMonitor
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import kotlin.math.floor

class PanelControl : ButtonControl() {
    private var detailed = false

    init {
        setInteractive(true)
        name = "nano-monitor"
    }

    private var fps: Int = 0
    /**
     * Compares against the cached fps so the text is rebuilt once per change, not on every frame.
     */
    private val frameListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val value = requireStage().renderer.fps
            if (fps != value) {
                fps = value
                updateText()
            }
        }
    }
    private val textListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateText()
        }
    }
    private val invalidateListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            val parent = parent
            if (parent is Control) parent.invalidate()
        }
    }
    private val trimListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            MemoryMonitor.trim()
        }
    }

    private fun updateText() {
        val sb = requireStage().renderer
        val drawCount = sb.drawCount
        val quadCount = sb.quadCount
        var text = "FPS " + if (fps != 0) fps.toString() else "?"
        // The extra lines appear only while detailed is false.
        if (!detailed) {
            text += "\n" + "Draw count: " + drawCount + "\n" + "Quad count: " + quadCount + "\n"
            val total = (MemoryMonitor.totalMemory() / (1024.toLong() * 1024.toLong())).toDouble()
            val free = (MemoryMonitor.freeMemory() / (1024.toLong() * 1024.toLong())).toDouble()
            val max = (MemoryMonitor.maxMemory() / (1024.toLong() * 1024.toLong())).toDouble()
            val rounded = floor((total - free) * 100) / 100f
            text += "Memory: " + rounded + "/" + floor(max * 100) / 100 + " MB" + "\n"
            val totalMemory = sb.getTextureMemory() + MemoryInfo.nativeMemory() / (1024.toLong() * 1024.toLong())
            text += "Total: " +
                floor(totalMemory + floor((MemoryMonitor.totalMemory() / (1024.toLong() * 1024.toLong())).toDouble())) * 100 / 100 +
                " MB"
        }
        this.text = text
    }

    override fun doStageAdded() {
        super.doStageAdded()
        sizeChanged.add(invalidateListener)
        val stage = requireStage()
        stage.renderer.onFrame.add(frameListener)
        Ticker.add(trimListener)
        updateText()
    }

    override fun doStageRemoved() {
        sizeChanged.remove(invalidateListener)
        val stage = requireStage()
        stage.renderer.onFrame.remove(frameListener)
        Ticker.remove(trimListener)
        super.doStageRemoved()
    }
}
