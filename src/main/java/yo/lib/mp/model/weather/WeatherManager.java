package yo.lib.mp.model.weather;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.weather.cache.WeatherCache;
import yo.lib.mp.model.weather.cache.WeatherCacheRecord;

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

    /**
     * The provider that the server answered with, per request kind, when no provider was asked.
     */
    private static final Map<String, String> defaultProviderIds = new HashMap<>();

    /**
     * Known providers: id, full name, short name.
     */
    private static final String[][] PROVIDERS = {
            {"nws", "National Weather Service", "NWS"},
            {"yrno", "Yr.no", "Yr.no"},
            {"metar", "METAR", "METAR"},
            {"owm", "OpenWeatherMap", "OWM"},
            {"foreca", "Foreca", "Foreca"},
    };

    private static final List<WeatherLoadTask> loadTasks = new ArrayList<>();

    /**
     * The weather that the user reported.
     */
    public static final UserWeather userWeather = new UserWeather();

    /**
     * From the remote config: the providers that the server gave the first home become the
     * client's providers for every location.
     */
    public static boolean firstHomeProviderIsDefault = false;

    /**
     * The providers of the first home, null until created for it.
     */
    public static FirstHomeWeatherProviders firstHomeWeatherProviders;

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

    /**
     * The provider that the server uses for this request kind when none is asked, as seen in its
     * answers; null before such an answer.
     */
    public static String getDefaultProviderId(String requestId) {
        return defaultProviderIds.get(requestId);
    }

    /**
     * The full name of a known provider, else null.
     */
    public static String getProviderName(String providerId) {
        String[] provider = findProvider(providerId);
        return provider == null ? null : provider[1];
    }

    /**
     * The name of the provider, or of the default one for the request kind when providerId is
     * null; the id itself when the name is not known.
     */
    public static String getProviderName(String requestId, String providerId) {
        String id = providerId != null ? providerId : getDefaultProviderId(requestId);
        if (id == null) return null;
        String name = getProviderName(id);
        return name != null ? name : id;
    }

    public static String getShortProviderName(String providerId) {
        String[] provider = findProvider(providerId);
        return provider == null ? null : provider[2];
    }

    private static String[] findProvider(String providerId) {
        for (String[] provider : PROVIDERS) {
            if (provider[0].equals(providerId)) return provider;
        }
        return null;
    }

    /**
     * True while a weather load for this location ("#home" and the like are resolved), request
     * kind and provider runs.
     */
    public static boolean isLoading(String locationId, String requestId, String providerId) {
        String id = YoModel.INSTANCE.getLocationManager().resolveId(locationId);
        if (id == null) id = locationId;
        for (WeatherLoadTask task : loadTasks) {
            WeatherRequest request = task.getRequest();
            if (request.getLocationId().equals(id) && request.getRequestId().equals(requestId)
                    && Objects.equals(request.getProviderId(), providerId)) {
                return true;
            }
        }
        return false;
    }

    static void onLoadStart(WeatherLoadTask task) {
        loadTasks.add(task);
    }

    static void onLoadFinish(WeatherLoadTask task) {
        loadTasks.remove(task);
        if (task.getRequest().getProviderId() != null || !task.isDownloaded()) return;
        WeatherCacheRecord record = task.getRecord();
        if (record != null && record.getProviderId() != null) {
            defaultProviderIds.put(task.getRequest().getRequestId(), record.getProviderId());
        }
    }

    /**
     * Created once, for the home known first, and only when the first home's providers are to
     * become the client's.
     */
    public static FirstHomeWeatherProviders createFirstHomeWeatherProviders(String homeId) {
        if (!firstHomeProviderIsDefault) return null;
        if (firstHomeWeatherProviders == null) {
            firstHomeWeatherProviders = new FirstHomeWeatherProviders(homeId);
        }
        return firstHomeWeatherProviders;
    }

    /**
     * Makes the first home's providers the client's; a null provider leaves the choice to the
     * server.
     */
    public static void apply() {
        FirstHomeWeatherProviders providers = firstHomeWeatherProviders;
        if (providers == null) return;
        for (Map.Entry<String, String> e : providers.getProviders().entrySet()) {
            setProviderId(e.getKey(), e.getValue());
        }
    }
}
