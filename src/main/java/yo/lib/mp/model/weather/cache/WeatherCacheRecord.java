package yo.lib.mp.model.weather.cache;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;
import time.TimeUtils;
import yo.lib.mp.model.weather.WeatherRequest;

/**
 * The last weather response for one location, request kind and provider.
 * Updated: loaded without error and its next update time not reached yet, so no download is needed.
 * Expired: older than the expiration age of its kind, too old to be shown.
 */
public class WeatherCacheRecord {
    public interface Callback {
        void run(WeatherCacheRecord record);
    }

    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;

    private final String locationId;
    private final String requestId;
    private String providerId;
    private JsonObject json;
    private Long downloadTime;
    private long nextUpdateTime;
    private String error;

    public WeatherCacheRecord(WeatherRequest request) {
        locationId = request.getLocationId();
        requestId = request.getRequestId();
        providerId = request.getProviderId();
    }

    public final String getLocationId() {
        return locationId;
    }

    public final String getProviderId() {
        return providerId;
    }

    public final JsonObject getJson() {
        return json;
    }

    public final Long getDownloadTime() {
        return downloadTime;
    }

    public final String getError() {
        return error;
    }

    /**
     * Takes a downloaded response: its "downloadTime" (the time now when missing), "nextUpdateTime"
     * and the provider that answered.
     */
    public void setJson(JsonObject json) {
        this.json = json;
        error = null;
        long time = TimeUtils.parseTime(JsonUtils.getString(json, "downloadTime"));
        downloadTime = TimeUtils.isNaN(time) ? TimeUtils.now() : time;
        nextUpdateTime = TimeUtils.parseTime(JsonUtils.getString(JsonUtils.getObject(json, "nextUpdateTime"), "value"));
        String provider = JsonUtils.getString(json, "providerId");
        if (provider != null) {
            providerId = provider;
        }
    }

    /**
     * A failed download keeps the weather loaded before.
     */
    public void setError(String error) {
        this.error = error;
    }

    public boolean isWeatherLoaded() {
        return json != null;
    }

    public boolean isUpdated() {
        if (json == null || error != null || downloadTime == null) return false;
        long updateTime = nextUpdateTime > downloadTime ? nextUpdateTime : downloadTime + getUpdateAgeMs(requestId);
        return TimeUtils.now() < updateTime;
    }

    public boolean isExpired() {
        if (downloadTime == null) return true;
        return TimeUtils.now() >= downloadTime + getExpirationAgeMs(requestId);
    }

    static long getUpdateAgeMs(String requestId) {
        if ("forecast".equals(requestId)) return 2 * HOUR;
        if ("nowcasting".equals(requestId)) return 10 * MINUTE;
        return 15 * MINUTE;
    }

    static long getExpirationAgeMs(String requestId) {
        if ("forecast".equals(requestId)) return 24 * HOUR;
        if ("nowcasting".equals(requestId)) return HOUR;
        return 3 * HOUR;
    }

    @Override
    public String toString() {
        return "locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId
                + ", downloadTime=" + (downloadTime != null ? TimeUtils.formatTime(downloadTime) : null)
                + ", error=" + error + ", loaded=" + isWeatherLoaded();
    }
}
