package yo.lib.mp.model.weather;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import yo.lib.mp.model.weather.cache.WeatherCache;

/**
 * The weather cache and the providers chosen on this client for each request kind.
 */
public final class WeatherManager {
    private static final WeatherCache cache = new WeatherCache();

    /**
     * Dispatched with the TaskEvent of each weather load task as it finishes.
     */
    public static final Signal<Event> onWeatherTaskFinish = new Signal<>();
    private static final Map<String, String> providerIds = new HashMap<>();

    private WeatherManager() {
    }

    public static WeatherCache getCache() {
        return cache;
    }

    public static String getProviderId(String requestId) {
        return providerIds.get(requestId);
    }

    /**
     * A null id drops the choice, so the server picks the provider again.
     */
    public static void setProviderId(String requestId, String providerId) {
        if (providerId == null) {
            providerIds.remove(requestId);
        } else {
            providerIds.put(requestId, providerId);
        }
    }

    public static boolean isClientDictatesProvider(String requestId) {
        return providerIds.containsKey(requestId);
    }

    /**
     * The provider chosen on this client, else null: the server picks one.
     */
    public static String resolveProviderId(String requestId) {
        return getProviderId(requestId);
    }

    /**
     * "nws" forecasts are given for the USA only.
     */
    public static String getUsaForecastProviderId() {
        return "nws";
    }
}
