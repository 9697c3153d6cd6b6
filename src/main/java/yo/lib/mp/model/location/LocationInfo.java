package yo.lib.mp.model.location;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import log.Log2;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.thread.ThreadController;
import yo.lib.mp.model.location.moment.SunMoonStateComputer;

/**
 * A known place: what the server says about it, and what the user chose for it (landscape,
 * weather providers). Changes made through the setters reach listeners at apply().
 */
public class LocationInfo {
    private static final String GEONAME_ID_USA = "6252001";

    public final Signal<Event> onChange = new Signal<>();

    private ServerLocationInfo serverInfo;
    private ThreadController threadController;
    private String landscapeId;
    private String name;
    private String seasonId;
    private boolean autoDetected;
    private final Map<String, String> providerIds = new LinkedHashMap<>();
    private boolean changed;
    private LocationDelta delta;

    public LocationInfo(ServerLocationInfo serverInfo) {
        this.serverInfo = serverInfo != null ? serverInfo : new ServerLocationInfo();
    }

    public ServerLocationInfo getServerInfo() {
        return serverInfo;
    }

    /**
     * Takes fresh server data for the same place; what the user chose stays.
     */
    public void setServerInfo(ServerLocationInfo value) {
        serverInfo = value;
        changed = true;
    }

    /**
     * The thread that may use the info; null until the collection takes it.
     */
    public ThreadController getThreadController() {
        return threadController;
    }

    public void setThreadController(ThreadController threadController) {
        this.threadController = threadController;
    }

    public String getId() {
        return serverInfo.getId();
    }

    /** The name the user gave the place, else the server's. */
    public String getName() {
        return name != null ? name : serverInfo.getName();
    }

    /** Null gives the place back its server name. */
    public void setName(String value) {
        if (value == null ? name == null : value.equals(name)) return;
        name = value;
        changed = true;
    }

    public EarthPosition getEarthPosition() {
        return serverInfo.getEarthPosition();
    }

    public float getTimeZone() {
        return serverInfo.getTimeZone();
    }

    /** The local time at the location now, in ms, as TimeUtils keeps local times. */
    public long getTime() {
        return time.TimeUtils.getTimeZoneMillis(getTimeZone());
    }

    public String getCountryId() {
        return serverInfo.getCountryId();
    }

    public boolean isUsa() {
        return GEONAME_ID_USA.equals(getCountryId());
    }

    public boolean isCis() {
        return LocationConstants.isCisCountryCode(findCountryCode());
    }

    /**
     * Whether the day of the local time (ms, read in UTC) is a day of rest in this country.
     */
    public boolean isWeekend(long localTime) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(localTime);
        return LocationConstants.isWeekendDay(findCountryCode(), c.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Whether the day of the local time (ms, read in UTC) is notable date [id] here (see
     * NotableDates), e.g. 4 on Easter.
     */
    public boolean isNotableDate(long localTime, int id) {
        return NotableDates.isNotableDate(localTime, id, isUsa(), isCis());
    }

    /**
     * Whether the sun is above the horizon here at [gmt] (ms).
     */
    public boolean isDaylight(long gmt) {
        SunMoonStateComputer computer = new SunMoonStateComputer();
        computer.setTime(gmt);
        return computer.compute(getEarthPosition()).elevation > 0;
    }

    /**
     * The weather station nearest to the place; none while the user chose another source for its
     * current weather (that source replaces the station).
     */
    public StationInfo getStationInfo() {
        return getProviderId("current") != null ? null : serverInfo.getStationInfo();
    }

    /**
     * Countries (ISO codes) whose traffic keeps to the left.
     */
    private static final java.util.Set<String> LEFT_TRAFFIC_COUNTRIES = new java.util.HashSet<>(java.util.Arrays.asList(
            "gb", "ie", "mt", "cy", "jp", "in", "pk", "bd", "lk", "np", "bt", "th", "my", "sg", "id", "bn",
            "tl", "hk", "mo", "au", "nz", "pg", "fj", "ws", "to", "za", "na", "bw", "zw", "zm", "mw", "mz",
            "ls", "sz", "ke", "ug", "tz", "mu", "sc", "jm", "tt", "bb", "bs", "gy", "sr", "ag", "dm", "gd",
            "kn", "lc", "vc", "mv", "ki", "tv", "nr", "sb", "je", "gg", "im", "bm", "ky", "vg", "vi", "ai",
            "ms", "tc", "fk", "sh"));

    /**
     * The side of the road that traffic keeps to: 1 left, 2 right.
     */
    public int getTrafficSide() {
        String code = findCountryCode();
        if (code != null && LEFT_TRAFFIC_COUNTRIES.contains(code.toLowerCase(java.util.Locale.ROOT))) return 1;
        return 2;
    }

    public String findCountryCode() {
        return serverInfo.getCountryCode();
    }

    /**
     * The city itself, or for a district the city it belongs to.
     */
    public String resolveCityId() {
        if (serverInfo.isDistrict() && serverInfo.getCityId() != null) {
            return LocationId.normalizeId(serverInfo.getCityId());
        }
        return getId();
    }

    public LocationInfo resolveCityInfo() {
        return LocationInfoCollection.getOrNull(resolveCityId());
    }

    public String formatTitle() {
        String name = getName();
        return name != null ? name : LocationId.stripGn(getId());
    }

    /**
     * The country, when the server named it; else an empty string.
     */
    public String formatSubtitle() {
        String country = serverInfo.getCountryName();
        return country != null ? country : "";
    }

    /**
     * E.g. "London, United Kingdom"; the title alone when there is no subtitle.
     */
    public String formatTitleWithSubtitle() {
        String subtitle = formatSubtitle();
        return subtitle.isEmpty() ? formatTitle() : formatTitle() + ", " + subtitle;
    }

    public String getLandscapeId() {
        return landscapeId;
    }

    public void setLandscapeId(String value) {
        if (value == null ? landscapeId == null : value.equals(landscapeId)) return;
        landscapeId = value;
        changed = true;
    }

    /** The season the user chose to show here whatever the date (SeasonMap ids); null: the date's. */
    public String getSeasonId() {
        return seasonId;
    }

    public void setSeasonId(String value) {
        if (value == null ? seasonId == null : value.equals(seasonId)) return;
        seasonId = value;
        changed = true;
    }

    public boolean isAutoDetected() {
        return autoDetected;
    }

    public void setAutoDetected(boolean value) {
        if (autoDetected == value) return;
        autoDetected = value;
        changed = true;
    }

    /**
     * The weather provider the user chose for a request such as "current" or "forecast".
     */
    public String getProviderId(String requestId) {
        return providerIds.get(requestId);
    }

    public void setProviderId(String requestId, String providerId) {
        String old = providerIds.get(requestId);
        if (providerId == null ? old == null : providerId.equals(old)) return;
        if (providerId == null) {
            providerIds.remove(requestId);
        } else {
            providerIds.put(requestId, providerId);
        }
        changed = true;
    }

    /**
     * What the next apply() announces; asking for it marks the info changed, so apply() tells the
     * listeners even when no field changed.
     */
    public LocationDelta requestDelta() {
        if (delta == null) delta = new LocationDelta();
        changed = true;
        return delta;
    }

    /**
     * Dispatches onChange when something was changed since the last apply(); the delta asked for
     * with requestDelta() goes with it, as a DeltaEvent.
     */
    public void apply() {
        if (!changed) return;
        changed = false;
        LocationDelta d = delta;
        delta = null;
        onChange.dispatch(d == null ? new Event(Event.Companion.getChange()) : new DeltaEvent(Event.Companion.getChange(), d));
        LocationInfoCollection.onInfoChange(this);
    }

    /**
     * Returns false when the JSON holds no usable server part.
     */
    public boolean readJson(JsonElement json) {
        JsonObject server = JsonUtils.getJsonObject(json, "server");
        if (server == null || JsonUtils.getString(server, "id", null) == null) {
            Log2.i("LocationInfo.readJson(), server info missing");
            return false;
        }
        serverInfo = new ServerLocationInfo(server);
        landscapeId = JsonUtils.getString(json, "landscape", null);
        name = JsonUtils.getString(json, "name", null);
        seasonId = JsonUtils.getString(json, "season", null);
        autoDetected = JsonUtils.getBoolean(json, "autoDetected", false);
        providerIds.clear();
        JsonObject providers = JsonUtils.getJsonObject(json, "providers");
        if (providers != null) {
            for (String requestId : providers.keySet()) {
                String providerId = JsonUtils.getString(providers, requestId, null);
                if (providerId != null) providerIds.put(requestId, providerId);
            }
        }
        return true;
    }

    /**
     * The form that readJson() reads, as stored in the database.
     */
    public JsonObject writeJson() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        map.put("server", serverInfo.getJson());
        JsonUtils.put(map, "landscape", landscapeId);
        JsonUtils.put(map, "name", name);
        JsonUtils.put(map, "season", seasonId);
        if (autoDetected) JsonUtils.putBoolean(map, "autoDetected", true);
        if (!providerIds.isEmpty()) {
            Map<String, JsonElement> providers = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : providerIds.entrySet()) {
                JsonUtils.put(providers, e.getKey(), e.getValue());
            }
            map.put("providers", new JsonObject(providers));
        }
        return new JsonObject(map);
    }

    public LocationInfo copy() {
        LocationInfo result = new LocationInfo(serverInfo.copy());
        result.landscapeId = landscapeId;
        result.name = name;
        result.seasonId = seasonId;
        result.autoDetected = autoDetected;
        result.providerIds.putAll(providerIds);
        return result;
    }

    @Override
    public String toString() {
        return "id=" + getId() + ", name=" + getName() + ", landscapeId=" + landscapeId + ", autoDetected=" + autoDetected;
    }

    public static LocationInfo parseJsonString(String text) {
        LocationInfo info = new LocationInfo(null);
        if (!info.readJson(JsonUtils.parseObjectOrNull(text))) {
            throw new IllegalStateException("location info broken, json=" + text);
        }
        return info;
    }
}
