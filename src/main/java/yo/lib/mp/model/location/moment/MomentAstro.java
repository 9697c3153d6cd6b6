package yo.lib.mp.model.location.moment;

import yo.lib.mp.model.location.EarthPosition;
import yo.lib.mp.model.location.LocationInfo;

/**
 * The sun and moon of a moment model, recomputed from its moment and its location's position.
 */
public class MomentAstro {
    private final MomentModel model;
    private final SunMoonState state = new SunMoonState();
    private boolean liveTracking = false;

    public MomentAstro(MomentModel model) {
        this.model = model;
    }

    /**
     * While set, the sun and moon of a live moment follow the clock on every apply; otherwise they
     * move only when the moment or the location changes.
     */
    public void setLiveTracking(boolean value) {
        liveTracking = value;
    }

    public boolean isLiveTracking() {
        return liveTracking;
    }

    public SunMoonState getSunMoonState() {
        return state;
    }

    /**
     * Returns true when the sun or the moon moved since the last update.
     */
    boolean update() {
        LocationInfo info = model.getLocation().getInfo();
        if (info == null) return false;
        EarthPosition position = info.getEarthPosition();
        double sunBefore = state.sun.elevation;
        double moonBefore = state.moon.elevation;
        SunMoonCalculator.INSTANCE.compute(model.getMoment().getGmt(), position.getLatitude(), position.getLongitude(), state);
        return sunBefore != state.sun.elevation || moonBefore != state.moon.elevation;
    }
}
