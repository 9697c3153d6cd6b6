package core

import app.bridge.BuildFlags

/**
 * The kind of device the app runs as. The TV screen sets the TV profile when it is created; the
 * TV location-suggestion provider serves queries only under it. The flag is kept in step with
 * [BuildFlags.isTv], whose listeners hear each change.
 */
object DeviceProfile {
    @JvmField
    var isTv = false

    @JvmStatic
    fun setTvProfile(value: Boolean) {
        isTv = value
        if (BuildFlags.isTv != value) {
            BuildFlags.isTv = value
            BuildFlags.onTvChange.dispatch(value)
        }
    }
}
