/*
 * Forwards animation mix durations to the native Spine data handle, both for a single from-to pair
 * and for the default.
 */
package app.spine

import app.bridge.NativeImageLib

class SpineAnimData(private val handle: Long) {

    fun setMix(fromName: String, toName: String, duration: Float) {
        val nativeLib = NativeImageLib.getInstance()
        nativeLib.spineAnimDataSetMix(handle, fromName, toName, duration)
    }

    fun setDefaultMix(duration: Float) {
        val nativeLib = NativeImageLib.getInstance()
        nativeLib.spineAnimDataSetDefaultMix(handle, duration)
    }
}
