// Stand-in for the radar tile server and its token service: local HTTP handlers for tests and the start command.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Answers the radar's requests on a server's port (host map.stub.test):
 * <ul>
 * <li>POST /authorize/token?user=&amp;password=: a new token {"access_token", "expires_in"};</li>
 * <li>GET /api/v1/capabilities: the data sets (key, id, zoom extent) with their frame times,
 * every 10 minutes for the last two hours for the radars, and hourly up to 12 hours ahead for
 * the precipitation forecasts, "current" being the latest past frame;</li>
 * <li>GET /api/v1/image/tile/Z/X/Y/TIME/ID: a 256x256 PNG of a rain field worked out from the
 * tile's place on the globe and the frame time, so that the rain moves from frame to frame.</li>
 * </ul>
 * Capabilities and tiles need "Authorization: Bearer TOKEN" with a token given out here (401
 * otherwise); a time that doesn't parse answers 400 "Invalid date format".
 */
public final class RadarStubServer {
    static final String[] KEYS = {"precip-forecast", "precip-forecast-15min", "radar-eu", "radar-na", "radar-jp", "radar-au"};
    static final int MIN_ZOOM = 4;
    static final int MAX_ZOOM = 10;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final Set<String> tokens = new HashSet<>();
    private int tokenCount;
    private final int[] tileCounts = new int[21];

    private RadarStubServer() {
    }

    /** Adds the radar's handlers to the server. */
    public static RadarStubServer register(HttpServer server) {
        RadarStubServer radar = new RadarStubServer();
        server.createContext("/authorize/token", radar::handleToken);
        server.createContext("/api/v1/capabilities", radar::handleCapabilities);
        server.createContext("/api/v1/image/tile/", radar::handleTile);
        return radar;
    }

    /** Tiles served so far. */
    public synchronized int getTileCount() {
        return Arrays.stream(tileCounts).sum();
    }

    /** Tiles served so far at a zoom level. */
    public synchronized int getTileCount(int zoom) {
        return tileCounts[zoom];
    }

    private void handleToken(HttpExchange ex) throws IOException {
        String token;
        synchronized (this) {
            tokenCount++;
            token = "token-" + tokenCount + "-" + Long.toHexString(System.nanoTime());
            tokens.add(token);
        }
        send(ex, 200, "application/json", ("{\"access_token\":\"" + token + "\",\"expires_in\":3600}").getBytes(StandardCharsets.UTF_8));
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        boolean ok;
        synchronized (this) {
            ok = auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
        }
        if (!ok) {
            send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
        }
        return ok;
    }

    private void handleCapabilities(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        LocalDateTime lastRadar = now.withSecond(0).withNano(0).withMinute(now.getMinute() / 10 * 10);
        LocalDateTime lastHour = now.withMinute(0).withSecond(0).withNano(0);
        StringBuilder sb = new StringBuilder("{\"images\":[");
        for (int i = 0; i < KEYS.length; i++) {
            if (i > 0) sb.append(',');
            sb.append("{\"key\":\"").append(KEYS[i]).append("\",\"id\":").append(i + 1)
                    .append(",\"minZoom\":").append(MIN_ZOOM).append(",\"maxZoom\":").append(MAX_ZOOM)
                    .append(",\"times\":{\"available\":[");
            int current;
            if (KEYS[i].startsWith("precip")) {
                int step = KEYS[i].endsWith("15min") ? 15 : 60;
                LocalDateTime start = lastHour.minusHours(2);
                int count = 2 * 60 / step + 12 * 60 / step + 1;
                for (int k = 0; k < count; k++) {
                    if (k > 0) sb.append(',');
                    sb.append('"').append(TIME.format(start.plusMinutes((long) k * step))).append('"');
                }
                current = 2 * 60 / step;
            } else {
                LocalDateTime start = lastRadar.minusHours(2);
                for (int k = 0; k <= 12; k++) {
                    if (k > 0) sb.append(',');
                    sb.append('"').append(TIME.format(start.plusMinutes(10L * k))).append('"');
                }
                current = 12;
            }
            sb.append("],\"current\":").append(current).append("}}");
        }
        sb.append("]}");
        send(ex, 200, "application/json", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handleTile(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        String[] parts = ex.getRequestURI().getPath().substring("/api/v1/image/tile/".length()).split("/");
        int z;
        int x;
        int y;
        int id;
        long time;
        try {
            z = Integer.parseInt(parts[0]);
            x = Integer.parseInt(parts[1]);
            y = Integer.parseInt(parts[2]);
            id = Integer.parseInt(parts[4]);
        } catch (RuntimeException e) {
            send(ex, 404, "text/plain", "No such tile".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            String t = parts[3].endsWith("Z") ? parts[3].substring(0, parts[3].length() - 1) : parts[3];
            time = LocalDateTime.parse(t, TIME).toEpochSecond(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            send(ex, 400, "text/plain", ("Invalid date format: " + parts[3]).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (z < 0 || z > 20 || id < 1 || id > KEYS.length) {
            send(ex, 404, "text/plain", "No such tile".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (this) {
            tileCounts[z]++;
        }
        send(ex, 200, "image/png", tile(z, x, y, time));
    }

    /**
     * The rain field at a place (u, v: 0..1 across the web map) and time (epoch seconds): a few
     * waves drifting east, above 0 where it rains, up to about 1.
     */
    static double rain(double u, double v, long time) {
        double t = time / 3600.0;
        double f = Math.sin(u * 70 - t * 0.8) + Math.cos(v * 55 + t * 0.3) + 0.6 * Math.sin((u + v) * 140 - t * 1.5);
        return (f - 1.2) / 1.4;
    }

    static byte[] tile(int z, int x, int y, long time) throws IOException {
        int size = 256;
        double scale = 1.0 / (size * (double) (1 << z));
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < size; py += 4) {
            for (int px = 0; px < size; px += 4) {
                double r = rain((x * size + px + 2) * scale, (y * size + py + 2) * scale, time);
                int argb = 0;
                if (r > 0) {
                    int level = (int) Math.min(255, 80 + r * 175);
                    argb = (0xB0 << 24) | ((255 - level) << 16) | (level << 8) | 255;
                }
                for (int dy = 0; dy < 4; dy++) {
                    for (int dx = 0; dx < 4; dx++) {
                        image.setRGB(px + dx, py + dy, argb);
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
