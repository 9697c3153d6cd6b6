package yo.lib.mp.model.weather;

import pairs.TupleUtils;

import collections.EventParams;

import java.util.Map;

public final class UserWeatherKt {
    /**
     * Fifteen minutes: 900000 ms = 15 * 60 * 1000.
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
    
    /**
     * Maps each weather id constant to its display text; every ID_WEATHER_* value has exactly one
     * entry, so adding an id needs an entry here too.
     */
    static final Map<String, String> idToDescription;

    static {
        idToDescription = EventParams.mapOf(
                TupleUtils.pair("rain", "Rain"),
                TupleUtils.pair("overcast", "Overcast"),
                TupleUtils.pair("partlyCloudy", "Partly Cloudy"),
                TupleUtils.pair("clear", "Clear"),
                TupleUtils.pair("thunderstorm", "Thunderstorm"),
                TupleUtils.pair("snow", "Snow")
        );
    }
}
