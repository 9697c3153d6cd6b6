// Stand-in data of the location server: a small bundled list of places.
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The places the location stand-in knows: geoname id, name, country, coordinates, time zone,
 * nearest airport station. A district names its city as parent.
 */
final class Places {
    static final class Place {
        final String id;
        final String name;
        final String countryName;
        final String countryCode;
        final String countryId;
        final double latitude;
        final double longitude;
        final int elevation;
        final String timeZone;
        final String icao;
        final String featureCode;
        final String parentId;

        Place(String id, String name, String countryName, String countryCode, String countryId, double latitude,
              double longitude, int elevation, String timeZone, String icao, String featureCode, String parentId) {
            this.id = id;
            this.name = name;
            this.countryName = countryName;
            this.countryCode = countryCode;
            this.countryId = countryId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.elevation = elevation;
            this.timeZone = timeZone;
            this.icao = icao;
            this.featureCode = featureCode;
            this.parentId = parentId;
        }

        /**
         * Hours from GMT, e.g. -5 for "-05:00".
         */
        float timeZoneHours() {
            boolean negative = timeZone.startsWith("-");
            String[] parts = timeZone.replace("-", "").replace("+", "").split(":");
            float hours = Integer.parseInt(parts[0]) + Integer.parseInt(parts[1]) / 60f;
            return negative ? -hours : hours;
        }

        /**
         * Changes when the server data of the place change.
         */
        String digest() {
            return Integer.toHexString((id + name + timeZone + latitude + longitude).hashCode()) + "_" + timeZone;
        }

        String toServerJson() {
            StringBuilder b = new StringBuilder("{");
            b.append("\"id\":").append(StubServers.str(id));
            b.append(",\"name\":").append(StubServers.str(name));
            b.append(",\"path\":").append(StubServers.str(parentId != null ? countryId + "/" + parentId + "/" + id : countryId + "/" + id));
            b.append(",\"latitude\":").append(StubServers.str(String.format(Locale.US, "%.2f", latitude)));
            b.append(",\"longitude\":").append(StubServers.str(String.format(Locale.US, "%.2f", longitude)));
            b.append(",\"elevation\":").append(StubServers.str(Integer.toString(elevation)));
            b.append(",\"e_time_zone\":").append(StubServers.str(timeZone));
            b.append(",\"country_name\":").append(StubServers.str(countryName));
            b.append(",\"country_code\":").append(StubServers.str(countryCode));
            b.append(",\"feature_code\":").append(StubServers.str(featureCode));
            if (parentId != null) b.append(",\"p\":").append(StubServers.str(parentId));
            if (icao != null) b.append(",\"icao_id\":").append(StubServers.str(icao));
            b.append(",\"e_digest\":").append(StubServers.str(digest()));
            return b.append('}').toString();
        }
    }

    static final List<Place> ALL = new ArrayList<>();

    private static void add(String id, String name, String country, String code, String countryId, double lat, double lon,
                            int elevation, String tz, String icao, String featureCode, String parentId) {
        ALL.add(new Place(id, name, country, code, countryId, lat, lon, elevation, tz, icao, featureCode, parentId));
    }

    static {
        add("2640729", "Oxford", "United Kingdom", "GB", "2635167", 51.75, -1.26, 72, "00:00", "EGTK", "PPLA2", null);
        add("2643743", "London", "United Kingdom", "GB", "2635167", 51.51, -0.13, 25, "00:00", "EGLC", "PPLC", null);
        add("2988507", "Paris", "France", "FR", "3017382", 48.85, 2.35, 42, "01:00", "LFPB", "PPLC", null);
        add("2950159", "Berlin", "Germany", "DE", "2921044", 52.52, 13.41, 74, "01:00", "EDDB", "PPLC", null);
        add("3067696", "Prague", "Czechia", "CZ", "3077311", 50.09, 14.42, 202, "01:00", "LKKB", "PPLC", null);
        add("2775220", "Innsbruck", "Austria", "AT", "2782113", 47.26, 11.39, 574, "01:00", "LOWI", "PPLA", null);
        add("524901", "Moscow", "Russia", "RU", "2017370", 55.75, 37.62, 144, "03:00", "UUWW", "PPLC", null);
        add("3413829", "Reykjavik", "Iceland", "IS", "2629691", 64.14, -21.90, 31, "00:00", "BIRK", "PPLC", null);
        add("360630", "Cairo", "Egypt", "EG", "357994", 30.06, 31.25, 23, "02:00", "HECA", "PPLC", null);
        add("1850147", "Tokyo", "Japan", "JP", "1861060", 35.69, 139.69, 44, "09:00", "RJTT", "PPLC", null);
        add("2147714", "Sydney", "Australia", "AU", "2077456", -33.87, 151.21, 58, "10:00", "YSSY", "PPLA", null);
        add("5128581", "New York", "United States", "US", "6252001", 40.71, -74.01, 57, "-05:00", "KJRB", "PPL", null);
        add("5125771", "Manhattan", "United States", "US", "6252001", 40.78, -73.97, 20, "-05:00", "KJRB", "PPLX", "5128581");
        add("5368361", "Los Angeles", "United States", "US", "6252001", 34.05, -118.24, 96, "-08:00", "KCQT", "PPLA2", null);
        add("6167865", "Toronto", "Canada", "CA", "6251999", 43.70, -79.42, 175, "-05:00", "CYTZ", "PPLA", null);
        add("3451190", "Rio de Janeiro", "Brazil", "BR", "3469034", -22.91, -43.18, 11, "-03:00", "SBRJ", "PPLA", null);
    }

    private Places() {
    }

    /**
     * The id with or without the "gn:" prefix.
     */
    static Place byId(String id) {
        if (id == null) return null;
        String plain = id.startsWith("gn:") ? id.substring(3) : id;
        for (Place p : ALL) {
            if (p.id.equals(plain)) return p;
        }
        return null;
    }

    /**
     * Names that start with the text first, then names that hold it; case does not matter.
     */
    static List<Place> search(String text, int limit) {
        String t = text.trim().toLowerCase(Locale.ROOT);
        List<Place> result = new ArrayList<>();
        for (Place p : ALL) {
            if (result.size() < limit && p.name.toLowerCase(Locale.ROOT).startsWith(t)) result.add(p);
        }
        for (Place p : ALL) {
            String name = p.name.toLowerCase(Locale.ROOT);
            if (result.size() < limit && !name.startsWith(t) && name.contains(t)) result.add(p);
        }
        return result;
    }

    static Place nearest(double latitude, double longitude) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : ALL) {
            double d = distanceKm(latitude, longitude, p.latitude, p.longitude);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * The place an address stands for: the same address always gives the same place.
     */
    static Place forAddress(String address) {
        int index = Math.floorMod(address.hashCode(), ALL.size());
        return ALL.get(index);
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
