package app.host.startup

import app.billing.StubBillingService
import app.service.WeatherProvider

class WeatherServiceFactory {
    /**
     * appId is not used. Every call returns a new stub billing service.
     */
    fun createProvider(appId: String): WeatherProvider {
        return StubBillingService()
    }
}
