/*
 * Forwards skin, attachment and horizontal scale changes to the native Spine skeleton handle,
 * fetching the NativeImageLib instance on every call.
 */
package app.spine

import app.bridge.NativeImageLib

class SpineSkeleton(private val handle: Long) {

    fun setSkin(skinName: String) {
        val nativeLib = NativeImageLib.getInstance()
        nativeLib.spineSkeletonSetSkin(handle, skinName)
    }

    fun setAttachment(slotName: String, attachmentName: String) {
        val nativeLib = NativeImageLib.getInstance()
        nativeLib.spineSkeletonSetAttachment(handle, slotName, attachmentName)
    }

    fun setScaleX(value: Float) {
        val nativeLib = NativeImageLib.getInstance()
        nativeLib.spineSkeletonSetScaleX(handle, value)
    }
}
