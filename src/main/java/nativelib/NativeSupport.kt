package nativelib

/**
 * Whether the app's native library may be used on this device.
 */
object NativeSupport {
    @JvmField
    var enabled: Boolean = true
}
