package app.model

import guide.Guide

/**
 * Runs the guides (tutorials and feature tips) over the window, one at a time and in the order they
 * are started: a guide started while another runs waits for it to end. The window holds one; the
 * app's startup guide controller builds its chain of guides on it.
 */
open class GuideController(val window: AppWindow) {
    var isDisposed = false
        private set

    /** The guide being shown, null while none runs. */
    var currentGuide: Guide? = null
        protected set

    private val queue = ArrayList<Guide>()

    open fun start() {
    }

    fun hasGuide(): Boolean = currentGuide != null || queue.isNotEmpty()

    /**
     * Starts the guide now if none runs, else queues it. A [Guide.chained] guide replaces the current
     * one, which is completed first.
     */
    fun startGuide(guide: Guide) {
        if (isDisposed) return
        val current = currentGuide
        if (current != null && guide.chained) {
            queue.add(0, guide)
            current.complete()
            return
        }
        if (current != null) {
            queue.add(guide)
            return
        }
        currentGuide = guide
        guide.start()
    }

    fun start(guide: Guide) = startGuide(guide)

    fun startFeature(guide: Guide) = startGuide(guide)

    /** Shows the swipe guide; the window's own controller knows it. */
    open fun showSwipeGuide() {
    }

    /**
     * A guide has ended: its event fires (the current guide is still this one meanwhile), then it is
     * released and the next queued guide starts.
     */
    fun onGuideFinished(guide: Guide) {
        queue.remove(guide)
        guide.event.dispatch(guide)
        if (currentGuide === guide) {
            currentGuide = null
        }
        startNext()
    }

    private fun startNext() {
        if (isDisposed || currentGuide != null || queue.isEmpty()) return
        val next = queue.removeAt(0)
        currentGuide = next
        next.start()
    }

    open fun dispose() {
        isDisposed = true
        queue.clear()
        val guide = currentGuide
        currentGuide = null
        guide?.dismiss()
    }
}
