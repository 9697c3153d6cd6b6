// Stand-in for the app's weather server and location server: a local HTTP server for tests and the start command.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Answers the requests that the app's download tasks send, on one port of this machine:
 * <ul>
 * <li>/search?q=&amp;lang=&amp;limit=&amp;mode=: places whose name starts with (or holds) the
 * query, from a small bundled list ({@link Places}), as a JSON array;</li>
 * <li>/info?id= | lat=&amp;lon= | ip=auto: a place's location info {"server": {...}}: by geoname
 * id, the place nearest to the coordinates, or a place picked from the caller's address;</li>
 * <li>/weather?request=current|forecast|nowcasting&amp;location=: the weather of the place,
 * worked out from its latitude, longitude, the season and the hour ({@link WeatherModel}).
 * An optional time= (yyyy-MM-ddTHH:mm:ss, UTC) asks for another moment than now; each request
 * is kept ({@link #getWeatherRequests()}), with the provider and station it names.</li>
 * <li>POST /weather (form fields weather, lat, lon, utc_observed, cid, ...): a user weather
 * report, as the app's UGC client sends it to ugc.ROOT; it is checked, tied to the nearest place
 * and kept ({@link #getReports()}).</li>
 * <li>the radar tile server and its token service ({@link RadarStubServer}), host map.stub.test.</li>
 * <li>the sky-mask detection server ({@link SkyMaskStubServer}), host ml.stub.test.</li>
 * <li>the comments server of the landscape pages ({@link CommentsStubServer}), host commento.stub.test.</li>
 * <li>the landscape server ({@link LandscapeStubServer}), host landscape.stub.test.</li>
 * <li>/ru_config*.json: the regional config that the app fetches from files.weather-app.example,
 * naming these servers' root domain as the region's.</li>
 * </ul>
 * The app reaches it through its root domain: the host names of its servers (android1.stub.test,
 * location1.stub.test, ...) resolve to 127.0.0.1 through the hosts file stubs/server/hosts, which
 * the test JVM reads (-Djdk.net.hosts.file), and the root domain is "stub.test:PORT".
 * The two hosts that the app asks over https, ugc.ROOT and files.weather-app.example, reach it
 * through its https front ({@link #getHttpsPort()}, the test JVM's https proxy): a tunnel that
 * answers TLS with the certificate of stubs/server/stub-tls.p12 (made by the JDK's keytool for
 * those two names; the test JVM's key and trust store, -Djavax.net.ssl.keyStore/trustStore) and
 * hands the request inside to the server above.
 */
public final class StubServers {
    public static final String ROOT_HOST = "stub.test";

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    private final HttpServer server;
    private final ServerSocket https;
    private int requestCount;
    private final List<Report> reports = new ArrayList<>();
    private final List<Map<String, String>> weatherRequests = new ArrayList<>();
    private SkyMaskStubServer skyMask;

    /**
     * A user weather report as received: its weather, where and when it was seen, the nearest
     * place, and all its form fields.
     */
    public static final class Report {
        public final String weather;
        public final double lat;
        public final double lon;
        public final long time;
        public final String placeId;
        public final Map<String, String> fields;

        Report(String weather, double lat, double lon, long time, String placeId, Map<String, String> fields) {
            this.weather = weather;
            this.lat = lat;
            this.lon = lon;
            this.time = time;
            this.placeId = placeId;
            this.fields = fields;
        }
    }

    private RadarStubServer radar;
    private LandscapeStubServer landscape;

    private StubServers(HttpServer server) throws IOException {
        this.server = server;
        this.https = new ServerSocket(0, 50, server.getAddress().getAddress());
    }

    /**
     * Starts on the given port, 0 for any free one.
     */
    public static StubServers start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServers stubs = new StubServers(server);
        server.createContext("/search", stubs::handleSearch);
        server.createContext("/info", stubs::handleInfo);
        server.createContext("/weather", stubs::handleWeather);
        stubs.radar = RadarStubServer.register(server);
        stubs.skyMask = SkyMaskStubServer.register(server);
        CommentsStubServer.register(server);
        stubs.landscape = LandscapeStubServer.register(server);
        server.createContext("/ru_config", stubs::handleRegionalConfig);
        server.start();
        daemon(() -> stubs.acceptHttps());
        return stubs;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The port of the https front, an https proxy (CONNECT host:port) for the clients to use.
     */
    public int getHttpsPort() {
        return https.getLocalPort();
    }

    /**
     * The root domain to give the app, e.g. "stub.test:41234".
     */
    public String getRootDomain() {
        return ROOT_HOST + ":" + getPort();
    }

    /**
     * Requests answered so far.
     */
    public synchronized int getRequestCount() {
        return requestCount;
    }

    /**
     * The radar tile server's handlers.
     */
    public RadarStubServer getRadar() {
        return radar;
    }

    /**
     * Weather reports received so far.
     */
    public synchronized List<Report> getReports() {
        return new ArrayList<>(reports);
    }

    /**
     * The weather requests received so far, each as its query's fields (request, location,
     * provider, station, ...).
     */
    public synchronized List<Map<String, String>> getWeatherRequests() {
        return new ArrayList<>(weatherRequests);
    }

    public SkyMaskStubServer getSkyMask() {
        return skyMask;
    }

    /** The landscape server's handlers (host landscape.stub.test). */
    public LandscapeStubServer getLandscape() {
        return landscape;
    }

    public void stop() {
        server.stop(0);
        try {
            https.close();
        } catch (IOException ignored) {
        }
    }

    private synchronized void count() {
        requestCount++;
    }

    private void handleSearch(HttpExchange ex) throws IOException {
        count();
        Map<String, String> q = query(ex);
        String text = q.get("q");
        if (text == null || text.isEmpty()) {
            send(ex, 400, "{\"error\":{\"$t\":\"q missing\"}}");
            return;
        }
        int limit = parseInt(q.get("limit"), 20);
        List<Places.Place> found = Places.search(text, limit);
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < found.size(); i++) {
            Places.Place p = found.get(i);
            if (i > 0) b.append(',');
            b.append("{\"geoname_id\":").append(str(p.id))
                    .append(",\"name\":").append(str(p.name))
                    .append(",\"value\":").append(str(p.name + ", " + p.countryName))
                    .append('}');
        }
        b.append(']');
        send(ex, 200, b.toString());
    }

    private void handleInfo(HttpExchange ex) throws IOException {
        count();
        Map<String, String> q = query(ex);
        Places.Place place;
        if (q.containsKey("id")) {
            place = Places.byId(q.get("id"));
        } else if (q.containsKey("lat") && q.containsKey("lon")) {
            double lat = parseDouble(q.get("lat"));
            double lon = parseDouble(q.get("lon"));
            place = Double.isNaN(lat) || Double.isNaN(lon) ? null : Places.nearest(lat, lon);
        } else if ("auto".equals(q.get("ip"))) {
            place = Places.forAddress(ex.getRemoteAddress().getAddress().getHostAddress());
        } else {
            send(ex, 400, "{\"error\":{\"$t\":\"id, lat/lon or ip missing\"}}");
            return;
        }
        if (place == null) {
            send(ex, 404, "{\"error\":{\"$t\":\"location not found\"}}");
            return;
        }
        send(ex, 200, "{\"server\":" + place.toServerJson() + "}");
    }

    private void handleWeather(HttpExchange ex) throws IOException {
        count();
        if ("POST".equals(ex.getRequestMethod())) {
            handleReport(ex);
            return;
        }
        Map<String, String> q = query(ex);
        synchronized (this) {
            weatherRequests.add(q);
        }
        String requestId = q.get("request");
        Places.Place place = Places.byId(q.get("location"));
        if (place == null) {
            send(ex, 404, "{\"error\":{\"$t\":\"location not found\"}}");
            return;
        }
        long now = System.currentTimeMillis();
        long time = q.containsKey("time") ? parseTime(q.get("time")) : now;
        String body;
        if ("current".equals(requestId)) {
            body = WeatherModel.current(place, time, now);
        } else if ("forecast".equals(requestId)) {
            body = WeatherModel.forecast(place, time, now, 3 * WeatherModel.HOUR, 40);
        } else if ("nowcasting".equals(requestId)) {
            body = WeatherModel.forecast(place, time, now, 10 * WeatherModel.MINUTE, 12);
        } else {
            send(ex, 400, "{\"error\":{\"$t\":\"unknown request\"}}");
            return;
        }
        send(ex, 200, body);
    }

    private void handleReport(HttpExchange ex) throws IOException {
        Map<String, String> f = parsePairs(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String weather = f.get("weather");
        double lat = parseDouble(f.get("lat"));
        double lon = parseDouble(f.get("lon"));
        if (weather == null || weather.isEmpty() || f.get("cid") == null
                || !(Math.abs(lat) <= 90) || !(Math.abs(lon) <= 180)) {
            send(ex, 400, "{\"error\":{\"$t\":\"weather, cid, lat or lon missing\"}}");
            return;
        }
        long time;
        try {
            time = Instant.parse(f.get("utc_observed")).toEpochMilli();
        } catch (RuntimeException e) {
            send(ex, 400, "{\"error\":{\"$t\":\"bad utc_observed\"}}");
            return;
        }
        Places.Place place = Places.nearest(lat, lon);
        synchronized (this) {
            reports.add(new Report(weather, lat, lon, time, place == null ? null : place.id, f));
        }
        send(ex, 200, "{}");
    }

    /**
     * The regional config (ru_config.json, ru_config_ru_locale.json, ru_config_ru_home.json,
     * ru_config_ru_locale_ru_home.json): the root domain of the region's servers, these.
     */
    private void handleRegionalConfig(HttpExchange ex) throws IOException {
        count();
        if (!ex.getRequestURI().getPath().matches("/ru_config(_ru_locale)?(_ru_home)?\\.json")) {
            send(ex, 404, "{\"error\":{\"$t\":\"no such file\"}}");
            return;
        }
        send(ex, 200, "{\"root_domain\":" + str(getRootDomain()) + "}");
    }

    private void acceptHttps() {
        try {
            while (true) {
                Socket client = https.accept();
                daemon(() -> tunnel(client));
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    /**
     * Takes the tunnel the client asks for (whatever host it names), answers the TLS handshake
     * inside it and passes the bytes between it and the server.
     */
    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            // the CONNECT request's head, up to its empty line
            int last = 0;
            int b;
            while ((b = in.read()) >= 0 && (last = last << 8 | b) != 0x0d0a0d0a) {
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket tls = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(client, null, client.getPort(), true);
            tls.setUseClientMode(false);
            Socket plain = new Socket(server.getAddress().getAddress(), getPort());
            daemon(() -> pipe(plain, tls));
            pipe(tls, plain);
        } catch (IOException | NoSuchAlgorithmException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
        try {
            to.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "stub-https");
        thread.setDaemon(true);
        thread.start();
    }

    static String formatTime(long time) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneOffset.UTC).format(TIME_FORMAT);
    }

    static long parseTime(String text) {
        return LocalDateTime.parse(text, TIME_FORMAT).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        return parsePairs(ex.getRequestURI().getRawQuery());
    }

    /**
     * Reads "a=1&b=2" (a query or a form body), URL-decoded.
     */
    private static Map<String, String> parsePairs(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int k = pair.indexOf('=');
            String key = URLDecoder.decode(k < 0 ? pair : pair.substring(0, k), StandardCharsets.UTF_8);
            String value = k < 0 ? "" : URLDecoder.decode(pair.substring(k + 1), StandardCharsets.UTF_8);
            map.put(key, value);
        }
        return map;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double parseDouble(String s) {
        try {
            return s == null ? Double.NaN : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the servers until the process ends: java stubs.server.StubServers [port].
     */
    public static void main(String[] args) throws IOException {
        StubServers stubs = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub servers up, root domain " + stubs.getRootDomain());
    }
}
