// Stand-in weather of the weather server: worked out from the place and the time asked.
package stubs.server;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Locale;

/**
 * A plain climate model: the temperature follows the latitude, the elevation, the season of the
 * hemisphere and the local solar hour; clouds, precipitation and wind come from a hash of the
 * place and the three-hour slot, so the same place and time always give the same weather.
 * Answers are in the form that the app's weather parsers read.
 */
final class WeatherModel {
    static final long MINUTE = 60000L;
    static final long HOUR = 60 * MINUTE;
    static final String PROVIDER_ID = "stub";

    private static final String[] CLOUDS = {"clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"};

    private WeatherModel() {
    }

    static String current(Places.Place place, long time, long now) {
        StringBuilder b = new StringBuilder("{");
        b.append("\"downloadTime\":").append(StubServers.str(StubServers.formatTime(now)));
        b.append(",\"nextUpdateTime\":{\"value\":").append(StubServers.str(StubServers.formatTime(now + 15 * MINUTE))).append('}');
        b.append(",\"providerId\":\"").append(PROVIDER_ID).append('"');
        b.append(",\"location\":{\"digest\":{\"value\":").append(StubServers.str(place.digest())).append("}");
        Places.Place city = place.parentId != null ? Places.byId(place.parentId) : null;
        if (city != null) b.append(",\"cityDigest\":{\"value\":").append(StubServers.str(city.digest())).append("}");
        b.append('}');
        b.append(",\"updateTime\":{\"value\":").append(StubServers.str(StubServers.formatTime(time - time % (30 * MINUTE)))).append('}');
        moment(b, place, time);
        return b.append('}').toString();
    }

    /**
     * count intervals of step ms, the first holding the time asked.
     */
    static String forecast(Places.Place place, long time, long now, long step, int count) {
        long start = time - time % step;
        StringBuilder b = new StringBuilder("{");
        b.append("\"downloadTime\":").append(StubServers.str(StubServers.formatTime(now)));
        b.append(",\"nextUpdateTime\":{\"value\":").append(StubServers.str(StubServers.formatTime(now + HOUR))).append('}');
        b.append(",\"providerId\":\"").append(PROVIDER_ID).append('"');
        b.append(",\"intervals\":{\"interval\":[");
        for (int i = 0; i < count; i++) {
            long s = start + i * step;
            if (i > 0) b.append(',');
            b.append("{\"start\":").append(StubServers.str(StubServers.formatTime(s)));
            b.append(",\"finish\":").append(StubServers.str(StubServers.formatTime(s + step)));
            moment(b, place, s + step / 2);
            b.append('}');
        }
        b.append("],\"finish\":").append(StubServers.str(StubServers.formatTime(start + count * step))).append("}}");
        return b.toString();
    }

    /**
     * Air temperature in degrees Celsius at the place and time.
     */
    static float temperature(Places.Place place, long time) {
        double lat = Math.abs(place.latitude);
        double mean = 30 - 0.38 * lat - 0.0065 * place.elevation;
        double amplitude = 1 + 0.16 * lat;
        int dayOfYear = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC).getDayOfYear();
        double season = Math.cos(2 * Math.PI * (dayOfYear - 196) / 365.0);
        if (place.latitude < 0) season = -season;
        double solarHour = ((time % (24 * HOUR)) / (double) HOUR + place.longitude / 15 + 48) % 24;
        double daily = 4 * Math.cos(2 * Math.PI * (solarHour - 15) / 24);
        double noise = (hash(place, time, 7) - 0.5) * 3;
        return (float) (mean + amplitude * season + daily + noise);
    }

    private static void moment(StringBuilder b, Places.Place place, long time) {
        float temperature = temperature(place, time);
        double cloudiness = hash(place, time, 1);
        double rain = hash(place, time, 2);
        double windiness = hash(place, time, 3);
        int cloudIndex = Math.min(CLOUDS.length - 1, (int) (cloudiness * CLOUDS.length));
        float windSpeed = (float) (1 + 11 * windiness);
        float feelsLike = temperature < 10 && windSpeed > 1.3f
                ? (float) (13.12 + 0.6215 * temperature - 11.37 * Math.pow(windSpeed * 3.6, 0.16) + 0.3965 * temperature * Math.pow(windSpeed * 3.6, 0.16))
                : temperature;
        b.append(",\"temperature\":{\"value\":").append(num(temperature)).append('}');
        b.append(",\"feelsLikeTemperature\":{\"value\":").append(num(feelsLike)).append('}');
        // relative humidity rises with the clouds; the dew point follows from it (Magnus formula)
        float humidity = (float) Math.min(100, 40 + 50 * cloudiness + (cloudiness > 0.6 ? 10 * rain : 0));
        double gamma = Math.log(humidity / 100.0) + 17.62 * temperature / (243.12 + temperature);
        float dewPoint = (float) (243.12 * gamma / (17.62 - gamma));
        b.append(",\"humidity\":{\"value\":").append(num(humidity)).append('}');
        b.append(",\"dewPoint\":{\"value\":").append(num(dewPoint)).append('}');
        b.append(",\"pressure\":{\"value\":").append(num((float) (1013 + 25 * (0.5 - cloudiness)))).append('}');
        b.append(",\"sky\":{\"clouds\":{\"value\":\"").append(CLOUDS[cloudIndex]).append("\"}");
        float probability = (float) (cloudIndex >= 3 ? 0.3 + 0.7 * rain : 0.3 * rain);
        b.append(",\"precipitation\":{");
        boolean precipitation = cloudIndex >= 3 && rain > 0.5;
        if (precipitation) {
            String mode = temperature < 0.5f ? "snow" : "rain";
            String intensity = rain > 0.9 ? "heavy" : rain > 0.7 ? "regular" : "light";
            b.append("\"mode\":\"").append(mode).append("\",\"intensity\":\"").append(intensity).append("\",");
        }
        b.append("\"probability\":").append(num(probability)).append('}');
        boolean thunder = precipitation && rain > 0.95 && temperature > 15;
        b.append(",\"thunderstorm\":{\"value\":\"").append(thunder).append("\"}}");
        b.append(",\"wind\":{\"speed\":{\"value\":").append(num(windSpeed)).append('}');
        b.append(",\"gustsSpeed\":{\"value\":").append(num(windSpeed * 1.5f)).append('}');
        b.append(",\"direction\":{\"value\":").append(num((float) Math.floor(hash(place, time, 4) * 360))).append("}}");
    }

    /**
     * 0..1, the same for the same place, three-hour slot and salt.
     */
    private static double hash(Places.Place place, long time, int salt) {
        long slot = Math.floorDiv(time, 3 * HOUR);
        long h = place.id.hashCode() * 0x9E3779B97F4A7C15L + slot * 0xC2B2AE3D27D4EB4FL + salt * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        return (h >>> 11) / (double) (1L << 53);
    }

    private static String num(float value) {
        return "\"" + String.format(Locale.US, "%.1f", value) + "\"";
    }
}
