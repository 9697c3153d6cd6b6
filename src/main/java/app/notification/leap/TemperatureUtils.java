/*
 * Reads an interval's temperature as a nullable Float and returns null when the reading is NaN.
 */
package app.notification.leap;

import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.yodata.YoNumber;

public abstract class TemperatureUtils {

    public static final Float getTemperature(WeatherInterval weatherInterval) {
        return readTemperature(weatherInterval);
    }

    private static final Float readTemperature(WeatherInterval weatherInterval) {
        YoNumber yoNumber = weatherInterval.getWeather().temperature;
        // A NaN reading becomes null instead of a NaN Float; the interval and its weather must be
        // non-null.
        if (yoNumber.isNan()) {
            return null;
        }
        return Float.valueOf(yoNumber.getValue());
    }
}
