package launch

import core.Clock
import rs.lib.mp.event.EventListener
import yo.app.MainActivity2

/**
 * Picks the landscape that the TV window shows for its location, e.g. the one that the launch
 * intent names. A pick made before the window's preload is over waits for it and is applied then,
 * on the main thread; a later pick replaces a waiting one.
 */
class LandscapeSelector(private val win: MainActivity2) {
    private var pendingId: String? = null
    private var disposed = false

    private val preloadListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The preload ends on the GL thread, the landscape is selected on the main thread.
            Clock.mainThread().post { applyPending() }
        }
    }

    /** The selector has no panel of its own on screen; the TV organizer is a separate activity. */
    fun isShown(): Boolean = false

    fun select(landscapeId: String) {
        if (disposed) return
        if (win.preloaded) {
            win.selectLandscape(landscapeId, false)
            return
        }
        val waiting = pendingId != null
        pendingId = landscapeId
        if (!waiting) {
            win.onPreloadComplete.addOnce(preloadListener)
        }
    }

    private fun applyPending() {
        val id = pendingId ?: return
        pendingId = null
        if (disposed || win.isDisposed()) return
        win.selectLandscape(id, false)
    }

    fun dispose() {
        disposed = true
        pendingId = null
        if (win.onPreloadComplete.hasListener(preloadListener)) {
            win.onPreloadComplete.remove(preloadListener)
        }
    }
}
