/*
 * Wraps a native Spine animation-state handle. Each call fetches the NativeImageLib instance and
 * passes the handle along with its arguments. Track calls return a SpineTrackEntry around the
 * handle the native side gives back. The set variants replace what is playing on a track, while
 * the add variants queue after the given delay. The handle is 0 when SpineActor loaded no data.
 */
package app.spine

import app.bridge.NativeImageLib
import rs.lib.mp.spine.SpineAnimationStateListener

class AnimationState2(private val handle: Long) {

    companion object

    fun setAnimation(trackIndex: Int, animationName: String, loop: Boolean): SpineTrackEntry {
        val nativeLib = NativeImageLib.getInstance()
        val trackEntryHandle = nativeLib.spineAnimStateSetAnimation(handle, trackIndex, animationName, loop)
        return SpineTrackEntry(trackEntryHandle)
    }

    fun addAnimation(trackIndex: Int, animationName: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val nativeLib = NativeImageLib.getInstance()
        val trackEntryHandle = nativeLib.spineAnimStateAddAnimation(handle, trackIndex, animationName, loop, delay)
        return SpineTrackEntry(trackEntryHandle)
    }

    fun setEmptyAnimation(trackIndex: Int, mixDuration: Float): SpineTrackEntry {
        val nativeLib = NativeImageLib.getInstance()
        val trackEntryHandle = nativeLib.spineAnimStateSetEmptyAnimation(handle, trackIndex, mixDuration)
        return SpineTrackEntry(trackEntryHandle)
    }

    fun addEmptyAnimation(trackIndex: Int, mixDuration: Float, delay: Float): SpineTrackEntry {
        val nativeLib = NativeImageLib.getInstance()
        val trackEntryHandle = nativeLib.spineAnimStateAddEmptyAnimation(handle, trackIndex, mixDuration, delay)
        return SpineTrackEntry(trackEntryHandle)
    }

    /**
     * The listener is registered on the native side for this handle.
     */
    fun setListener(listener: SpineAnimationStateListener) {
        val nativeLib = NativeImageLib.getInstance()
        nativeLib.spineAnimStateSetListener(handle, listener)
    }
}
