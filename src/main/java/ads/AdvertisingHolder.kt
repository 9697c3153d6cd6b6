/*
 * Holds the process-wide AdFactory slot, which must be assigned before its first read or the
 * lateinit access throws.
 */
package ads

import app.ads2.AdFactory

object AdvertisingHolder {
    @JvmStatic
    lateinit var advertising: AdFactory
}
