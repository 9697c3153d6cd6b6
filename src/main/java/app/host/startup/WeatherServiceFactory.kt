/*
 * Returns a new StubBillingService as the BillingClient, ignoring appId.
 */
package app.host.startup

import app.billing.StubBillingService
import N1.BillingClient

class WeatherServiceFactory {
    fun createProvider(appId: String): BillingClient {
        return StubBillingService()
    }
}
