package app.ads2;

import android.location.Location;

public interface AdRequestBuilder {
    AdData build();

    void reset();

    void setLocation(Location location);
}
