/*
 * Builds AdRequestData, with a settable Location and reset() to start over.
 */
package app.ads2;

import ads.AdRequestData;

import android.location.Location;

public interface AdRequestBuilder {
    AdRequestData build();

    void reset();

    void setLocation(Location location);
}
