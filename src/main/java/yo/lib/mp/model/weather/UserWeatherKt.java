/*
 * Holds constants for user-reported weather: six weather ids, the keys of a stored weather record,
 * a default expiration age, and a map from each id to an English label.
 */
package yo.lib.mp.model.weather;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import java.util.Map;

public final class UserWeatherKt {
    /**
     * 900000 ms is 15 minutes.
     */
    private static final long EXPIRATION_AGE_DEFAULT = 900000;
    public static final String ID_WEATHER_CLEAR = "clear";
    public static final String ID_WEATHER_OVERCAST = "overcast";
    public static final String ID_WEATHER_PARTLY_CLOUDY = "partlyCloudy";
    public static final String ID_WEATHER_RAIN = "rain";
    public static final String ID_WEATHER_SNOW = "snow";
    public static final String ID_WEATHER_THUNDERSTORM = "thunderstorm";
    private static final String KEY_EXPIRATION_AGE_MS = "expirationAgeMs";
    private static final String KEY_GMT_OBSERVED = "gmtObserved";
    private static final String KEY_WEATHER = "weather";
    private static final String KEY_WEATHER_ID = "weatherId";
    
    public static final Map<String, String> idToDescription;

    static {
        // The keys are the same strings as the ID_WEATHER_* constants. Looking up any other id
        // returns null.
        idToDescription = MapsKt.mapOf(
                TuplesKt.to("rain", "Rain"),
                TuplesKt.to("overcast", "Overcast"),
                TuplesKt.to("partlyCloudy", "Partly Cloudy"),
                TuplesKt.to("clear", "Clear"),
                TuplesKt.to("thunderstorm", "Thunderstorm"),
                TuplesKt.to("snow", "Snow")
        );
    }
}
