package advertising

import app.ads.StubAdFactory
import app.ads2.AdFactory

/**
 * Picks the ad system for the app. No ad network is built in, so it hands out the inert
 * [StubAdFactory], whose ads never load.
 */
class AdvertisingProvider {
    fun createAdvertising(): AdFactory {
        return StubAdFactory()
    }
}
