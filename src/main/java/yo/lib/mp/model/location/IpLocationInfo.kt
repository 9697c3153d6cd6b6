package yo.lib.mp.model.location

import core.Clock

/**
 * The place that the location server found for the device's IP address.
 */
class IpLocationInfo {
    var isMainThreadProtectionEnabled = false

    var locationId: String? = null
        get() = field.also { checkThread() }
        set(value) {
            checkThread()
            field = value
        }

    private fun checkThread() {
        if (isMainThreadProtectionEnabled) Clock.threadController().checkThread()
    }
}
