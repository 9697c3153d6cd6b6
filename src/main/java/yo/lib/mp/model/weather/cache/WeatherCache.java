package yo.lib.mp.model.weather.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import yo.lib.mp.model.weather.WeatherRequest;

/**
 * The weather records in memory, one for each location, request kind and provider.
 */
public final class WeatherCache {
    /**
     * Tells of each task that saves records, so the app can wait for it before it stops. The
     * records are kept in memory only, so no save task is launched.
     */
    public final Signal<Event> onSaveTaskLaunch = new Signal<>();

    private final Map<String, WeatherCacheRecord> records = new HashMap<>();

    /**
     * Returns the record of the request, creating an empty one when create is true, else null.
     */
    public WeatherCacheRecord getRecord(WeatherRequest request, boolean create) {
        String key = request.getLocationId() + "/" + request.getRequestId() + "/" + request.getProviderId();
        WeatherCacheRecord record = records.get(key);
        if (record == null && create) {
            record = "current".equals(request.getRequestId()) ? new CurrentWeatherRecord(request) : new WeatherCacheRecord(request);
            records.put(key, record);
        }
        return record;
    }

    /**
     * Removes the records whose weather was loaded and has expired (too old to be shown); records
     * still waiting for their first download stay. Returns how many were removed.
     */
    public int purgeExpired() {
        int count = 0;
        Iterator<WeatherCacheRecord> it = records.values().iterator();
        while (it.hasNext()) {
            WeatherCacheRecord record = it.next();
            if (record.isWeatherLoaded() && record.isExpired()) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    /**
     * Hands the record of the request, or null when there is none, to the callback.
     */
    public void asyncRequestRecord(WeatherRequest request, WeatherCacheRecord.Callback callback) {
        WeatherCacheRecord record = getRecord(request, false);
        if (callback != null) {
            callback.run(record);
        }
    }
}
