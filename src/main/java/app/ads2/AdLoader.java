/*
 * Ad loader contract: addListener takes request data, and isLoading reports progress.
 */
package app.ads2;

import ads.AdRequestData;

public interface AdLoader {
    void addListener(AdRequestData request);

    boolean isLoading();
}
