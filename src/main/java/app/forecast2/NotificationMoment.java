/*
 * Builds a Location named notification on the app's location manager and a MomentModel over it. It
 * also keeps a separate Moment, copied from the model once at construction.
 */
package app.forecast2;

import app.host.startup.AppContext;

import rs.lib.mp.time.Moment;

import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * Creates and holds the notification Location and its MomentModel.
 */
public class NotificationMoment {
    private Location location;
    private MomentModel momentModel;
    private Moment moment = new Moment();

    NotificationMoment() {
        this.location = new Location(AppContext.getInstance().getModel().getLocationManager(), "notification");
        this.location.weather.current.presentationSafeExpirationAge = true;
        this.momentModel = new MomentModel(location, "Notification moment model");
        // apply runs before the copy, so the held moment starts from the applied model state.
        this.momentModel.apply();
        this.moment.copyFrom(this.momentModel.getMoment());
    }

    /**
     * Releases the model before its location. Afterwards both getters return null, so no calls
     * should follow.
     */
    public void dispose() {
        this.momentModel.dispose();
        this.momentModel = null;
        this.location.dispose();
        this.location = null;
    }

    public Location getLocation() {
        return this.location;
    }

    public MomentModel getMomentModel() {
        return this.momentModel;
    }

    Moment getMoment() {
        return this.moment;
    }
}
