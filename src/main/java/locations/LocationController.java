package locations;

import app.host.startup.LocationEvent;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.Moment;

/**
 * The location and moment that the app shows now. setLocation() changes them and tells
 * onThemeChange, so that the widgets showing that location follow the app's moment.
 */
public class LocationController {
    /** Dispatched with a LocationEvent when the shown location or moment changed. */
    public final Signal<LocationEvent> onThemeChange = new Signal<>();

    private String currentLocationId;
    private final Moment currentMoment = new Moment();

    public String getCurrentLocationId() {
        return currentLocationId;
    }

    public Moment getCurrentMoment() {
        return currentMoment;
    }

    public void setLocation(String locationId, Moment moment) {
        currentLocationId = locationId;
        if (moment != null) currentMoment.copyFrom(moment);
        onThemeChange.dispatch(new LocationEvent(locationId, currentMoment));
    }
}
