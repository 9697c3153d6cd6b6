package yo.lib.mp.model.location;

/**
 * A weather station near a place: its id (ICAO, or a personal weather station id), name, and
 * distance from the place in km (NaN when unknown).
 */
public final class StationInfo {
    private final String id;
    private final String name;
    private final float distanceKm;
    private final boolean pws;

    public StationInfo(String id, String name, float distanceKm, boolean pws) {
        this.id = id;
        this.name = name;
        this.distanceKm = distanceKm;
        this.pws = pws;
    }

    public String getId() {
        return id;
    }

    /**
     * The id when the server gave no name.
     */
    public String getName() {
        return name != null ? name : id;
    }

    public float getDistanceKm() {
        return distanceKm;
    }

    /**
     * A personal weather station rather than an airport one.
     */
    public boolean isPws() {
        return pws;
    }
}
