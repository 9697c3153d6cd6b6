/*
 * Each build returns a new, empty request; reset and setLocation do nothing, so a location never
 * reaches the request.
 */
package app.ads

import android.location.Location
import app.ads2.AdRequestBuilder
import ads.AdRequestData

class StubAdRequestBuilder : AdRequestBuilder {
    private class StubAdRequest() : AdRequestData {
        private val lock = Any()

    }

    override fun reset() {}

    override fun setLocation(location: Location) {}

    override fun build(): AdRequestData {
        return StubAdRequest()
    }

}
