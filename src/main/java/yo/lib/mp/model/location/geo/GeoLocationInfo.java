package yo.lib.mp.model.location.geo;

import core.Clock;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * The place where the device was last found: its location id, coordinates and the landscape the
 * user chose for the place where they are. Changes reach listeners at apply().
 */
public final class GeoLocationInfo {
    public final Signal<Event> onChange = new Signal<>();

    private String locationId;
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private double altitude = Double.NaN;
    private float accuracy = Float.NaN;
    private String landscape;
    private final java.util.Map<String, String> providerIds = new java.util.HashMap<>();
    private boolean changed;
    private boolean mainThreadProtectionEnabled;

    private void checkThread() {
        if (mainThreadProtectionEnabled) Clock.threadController().checkThread();
    }

    public boolean isMainThreadProtectionEnabled() {
        return mainThreadProtectionEnabled;
    }

    public void setMainThreadProtectionEnabled(boolean value) {
        mainThreadProtectionEnabled = value;
    }

    public String getLocationId() {
        checkThread();
        return locationId;
    }

    public void setLocationId(String value) {
        checkThread();
        if (value == null ? locationId == null : value.equals(locationId)) return;
        locationId = value;
        changed = true;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setCoordinates(double latitude, double longitude) {
        checkThread();
        if (this.latitude == latitude && this.longitude == longitude) return;
        this.latitude = latitude;
        this.longitude = longitude;
        changed = true;
    }

    /** The fix's altitude in meters; NaN when unknown. */
    public double getAltitude() {
        return altitude;
    }

    /** The fix's accuracy in meters; NaN when unknown. */
    public float getAccuracy() {
        return accuracy;
    }

    public void setFix(double altitude, float accuracy) {
        this.altitude = altitude;
        this.accuracy = accuracy;
    }

    public String getLandscape() {
        return landscape;
    }

    public void setLandscape(String value) {
        checkThread();
        if (value == null ? landscape == null : value.equals(landscape)) return;
        landscape = value;
        changed = true;
    }

    /** The weather provider an old version chose for the place, per request ("current", "forecast"). */
    public String getProviderId(String requestId) {
        return providerIds.get(requestId);
    }

    public void setProviderId(String requestId, String providerId) {
        checkThread();
        if (providerId == null ? providerIds.remove(requestId) == null : providerId.equals(providerIds.put(requestId, providerId))) return;
        changed = true;
    }

    /**
     * Dispatches onChange when something was changed since the last apply().
     */
    public void apply() {
        checkThread();
        if (!changed) return;
        changed = false;
        onChange.dispatch(new Event(Event.Companion.getChange()));
    }
}
