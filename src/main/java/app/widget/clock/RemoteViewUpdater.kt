package app.widget.clock

import android.content.Intent

/**
 * A builder of one widget layout that a widget controller keeps until its next build: it takes
 * the taps aimed at its views and is released when the views are built again.
 */
interface RemoteViewUpdater {
    /** True when [intent] was this builder's and was handled. */
    fun handleIntent(intent: Intent): Boolean

    fun release()
}
