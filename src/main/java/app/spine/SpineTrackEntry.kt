package app.spine

import app.bridge.NativeImageLib

/**
 * Wraps a native track entry handle, as returned by the AnimationState2 track calls.
 */
class SpineTrackEntry(private val handle: Long) {

    fun setTimeScale(value: Float) {
        NativeImageLib.getInstance().spineTrackEntrySetTimeScale(handle, value)
    }

    /**
     * Moves the entry to [value] seconds into its animation.
     */
    fun setTrackTime(value: Float) {
        NativeImageLib.getInstance().spineTrackEntrySetTrackTime(handle, value)
    }

    fun setMixDuration(value: Float) {
        NativeImageLib.getInstance().spineTrackEntrySetMixDuration(handle, value)
    }

    fun isComplete(): Boolean {
        return NativeImageLib.getInstance().spineTrackEntryIsComplete(handle)
    }
}
