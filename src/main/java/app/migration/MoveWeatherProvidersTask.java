/*
 * Moves the current and forecast weather provider ids from the geo location info into
 * WeatherManager. Each id is cleared on the info after copying, so a repeat run finds null and
 * skips it. doStart completes the task synchronously by calling done().
 */
package app.migration;

import app.host.startup.AppContext;

import rs.lib.mp.task.Task2;

import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.lib.mp.model.weather.WeatherManager;

public class MoveWeatherProvidersTask extends Task2 {
    @Override
    protected void doStart() {
        GeoLocationInfo info = AppContext.getInstance().getModel().getLocationManager().getGeoLocationInfo();
        String providerId = info.getProviderId("current");
        if (providerId != null) {
            WeatherManager.setProviderId("current", providerId);
            info.setProviderId("current", null);
        }

        providerId = info.getProviderId("forecast");
        if (providerId != null) {
            WeatherManager.setProviderId("forecast", providerId);
            info.setProviderId("forecast", null);
        }

        done();
    }
}
