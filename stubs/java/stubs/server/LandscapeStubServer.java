// Stand-in for the app's landscape server: a local HTTP server for tests and the start command.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Answers what the app asks the landscape server ("landscape." under the root domain), from a
 * small bundled catalogue of photo landscapes:
 * <ul>
 * <li>/api/showcase: the catalogue's groups with their landscape ids, and its version;</li>
 * <li>/api/random_landscape?current=&amp;counter=: the id of another landscape than the current
 * one, picked by the counter;</li>
 * <li>/files/l/ID/landscape.ywlj: the landscape's manifest, worked out from its entry (with the
 * photo's author and page);</li>
 * <li>/files/l/ID/NAME.jpg|png, /files/native/ID/cover.jpg: a small image of one colour, taken
 * from the id.</li>
 * </ul>
 * The host name resolves to this machine through stubs/server/hosts; the root domain to give the
 * app is "stub.test:PORT".
 */
public final class LandscapeStubServer {
    /** Bumped when the catalogue changes. */
    public static final String CATALOGUE_VERSION = "2024-05-01T00:00:00Z";

    private static final String[][] CATALOGUE = {
            // id, name, group, width, height, horizon level, photo's author
            {"634", "Lighthouse", "Sea", "1200", "800", "520", "Ida Marsh"},
            {"640", "Empire State Building", "Cities", "1000", "1400", "900", "Tom Reyes"},
            {"506", "Tower Bridge", "Cities", "1400", "900", "610", "Ann Cole"},
            {"2469", "Alpine meadow", "Mountains", "1600", "1000", "560", "Jon Falk"},
            {"1717", "Fjord", "Mountains", "1500", "1000", "640", "Liv Dahl"},
            {"2544", "Lake shore", "Sea", "1300", "900", "600", "Max Weil"},
    };

    private final HttpServer server;

    private LandscapeStubServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts on the given port, 0 for any free one.
     */
    public static LandscapeStubServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        LandscapeStubServer stub = new LandscapeStubServer(server);
        server.createContext("/api/showcase", stub::handleShowcase);
        server.createContext("/api/random_landscape", stub::handleRandom);
        server.createContext("/files/", stub::handleFile);
        server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getRootDomain() {
        return StubServers.ROOT_HOST + ":" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handleShowcase(HttpExchange ex) throws IOException {
        Map<String, List<String[]>> groups = new LinkedHashMap<>();
        for (String[] entry : CATALOGUE) {
            groups.computeIfAbsent(entry[2], k -> new ArrayList<>()).add(entry);
        }
        StringBuilder b = new StringBuilder();
        b.append("{\"versionTimestamp\":\"").append(CATALOGUE_VERSION).append("\",");
        b.append("\"totalGroupCount\":").append(groups.size()).append(",\"groups\":[");
        int groupId = 0;
        for (Map.Entry<String, List<String[]>> group : groups.entrySet()) {
            if (groupId > 0) b.append(',');
            groupId++;
            b.append("{\"id\":").append(groupId).append(",\"name\":\"").append(group.getKey()).append("\",");
            // a group of more than two landscapes is for the unlimited app
            b.append("\"isPremium\":").append(group.getValue().size() > 2).append(",\"landscapes\":[");
            for (int i = 0; i < group.getValue().size(); i++) {
                if (i > 0) b.append(',');
                b.append("{\"id\":").append(group.getValue().get(i)[0]).append('}');
            }
            b.append("]}");
        }
        b.append("]}");
        send(ex, 200, "application/json", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handleRandom(HttpExchange ex) throws IOException {
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        int current = indexOf(query.get("current"));
        long counter = parseLong(query.get("counter"));
        int n = CATALOGUE.length;
        int next = (int) ((Math.max(current, 0) + 1 + Math.floorMod(counter, n - 1)) % n);
        if (next == current) next = (next + 1) % n;
        String body = "{\"id\":\"" + CATALOGUE[next][0] + "\"}";
        send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        // "", "files", "l" or "native", id, file name
        if (parts.length != 5) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String id = parts[3];
        String fileName = parts[4];
        if ("l".equals(parts[2]) && "landscape.ywlj".equals(fileName)) {
            int i = indexOf(id);
            if (i == -1) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            String[] e = CATALOGUE[i];
            String manifest = "{\"type\":\"picture\",\"name\":\"" + e[1] + "\",\"width\":\"" + e[3]
                    + "\",\"height\":\"" + e[4] + "\",\"horizonLevel\":\"" + e[5]
                    + "\",\"photoAuthor\":\"" + e[6] + "\",\"photoUrl\":\"https://photos.example/" + id + "\"}";
            send(ex, 200, "application/json", manifest.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
            String format = fileName.endsWith(".png") ? "png" : "jpg";
            send(ex, 200, "image/" + (format.equals("png") ? "png" : "jpeg"), image(id + "/" + fileName, format));
            return;
        }
        send(ex, 404, "text/plain", new byte[0]);
    }

    private static byte[] image(String key, String format) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        int color = key.hashCode() & 0xffffff;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) image.setRGB(x, y, color);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static int indexOf(String id) {
        if (id == null) return -1;
        for (int i = 0; i < CATALOGUE.length; i++) {
            if (CATALOGUE[i][0].equals(id)) return i;
        }
        return -1;
    }

    private static long parseLong(String text) {
        try {
            return text == null ? 0 : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (query == null) return result;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i == -1 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String value = i == -1 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            result.put(key, value);
        }
        return result;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
