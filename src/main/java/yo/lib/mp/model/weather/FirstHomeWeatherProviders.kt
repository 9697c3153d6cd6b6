package yo.lib.mp.model.weather

/**
 * The providers that the server gave the first home, per request kind; null for a kind that
 * follows the server's default.
 */
class FirstHomeWeatherProviders(val firstHomeId: String) {
    val providers = LinkedHashMap<String, String?>()

    fun setProvider(requestId: String, providerId: String?) {
        providers[requestId] = providerId
    }
}
