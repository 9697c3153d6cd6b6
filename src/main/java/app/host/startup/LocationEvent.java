package app.host.startup;

import rs.lib.mp.event.Event;
import rs.lib.mp.time.Moment;

/**
 * The app now shows [locationId] at [moment] (LocationController.onThemeChange): widgets and the
 * wallpaper that show the same place follow the moment.
 */
public class LocationEvent extends Event {
    public static final String TYPE = "locationChange";

    public final String locationId;
    public final Moment moment;

    public LocationEvent(String locationId, Moment moment) {
        super(TYPE);
        this.locationId = locationId;
        this.moment = moment;
    }

    /** The moment, as the wallpaper names it. */
    public Moment getMomentTime() {
        return moment;
    }
}
