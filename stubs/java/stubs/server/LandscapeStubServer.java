// Stand-in for the app's landscape server: a local HTTP server for tests and the start command.
package stubs.server;

import com.google.flatbuffers.FlatBufferBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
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
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
 * from the id;</li>
 * <li>/appdata/landscape/LANDSCAPE/SEASON_VERSION.zip: a native landscape's season art, a zip of
 * its sprite tree (SEASON_VERSION.bin, the FlatBuffers tables that the app's fb/MpFbReader reads)
 * and atlas (SEASON_VERSION.png), worked out from the landscape and the season: the ground, one
 * solid shape of the season's colour over the land below the horizon, and the parts of the scene
 * and the symbols (built by name) that the landscape's parts can't go without, each image a small
 * square of its own colour.</li>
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

    /** The windows of the street landscapes' houses. */
    private static final String WINDOWS = "[w0 w1 w2 w3 w4 w5 w6 w7 w8 w9 w10 w11 w12 w13 w14 w15 w16]";

    /** A house of the street landscapes: its body, windows by day and lit, and a door with its back. */
    private static final String HOUSE = "[body windows_day" + WINDOWS + " windows_night" + WINDOWS
            + " door_day[door] door_back door_back_night]";

    /** A house of the station street, whose doors are door1 to door3. */
    private static final String DOORS_HOUSE = "[body windows_day" + WINDOWS + " windows_night" + WINDOWS
            + " door1[door_day[door]] door2[door_day[door]] door3[door_day[door]] door1_back door1_back_night door2_back"
            + " door2_back_night door3_back door3_back_night clock[face hour_handle minute_handle]]";

    /** A lantern's lamp. */
    private static final String LAMP = "[body glow light_on light_off]";

    /** The station street's four lanterns: each a post with a lamp on either side. */
    private static final String LANTERNS = IntStream.rangeClosed(1, 4)
            .mapToObj(i -> " lantern" + i + "[body leftLamp" + LAMP + " rightLamp" + LAMP + "]").collect(Collectors.joining());

    /** The figures that show in the windows of the street landscapes' houses. */
    private static final String WINDOW_FIGURES = " @ManThinProfile @ManThickProfile @WomanOnionProfile @WomanShortHairProfile"
            + " @ManThinFront @ManThickFront @WomanOnionFront @WomanShortHairFront @Skeleton @CatShadow";

    /**
     * The native landscapes that load their season art from here, by folder: the land's width,
     * height and horizon (the manifest's, in vector units), then the season tree's nodes that the
     * landscape's parts can't go without: each an image, or a container of the nodes in brackets,
     * and a symbol (built by its name) marked "@".
     */
    private static final Map<String, String[]> NATIVE_LANDSCAPES = Map.of(
            "village", new String[]{"960", "960", "785", ""},
            "town", new String[]{"1200", "1200", "852", "pizza" + HOUSE + " house2" + HOUSE + " cafe1" + HOUSE
                    + " cafe2" + HOUSE + " fineFoods" + HOUSE + " shoes" + HOUSE
                    + " lamps[body lights] poster[body container[stub]] sweeper[sweeper base] secondLine[]"
                    + " streetLife[cafe[table1[vase] table2[vase]]]" + WINDOW_FIGURES},
            "americana", new String[]{"1200", "1200", "815", "house1" + HOUSE + " church" + HOUSE + " house2" + HOUSE
                    + " townHall[body windows_day" + WINDOWS + " windows_night" + WINDOWS
                    + " door1[door_day[door]] door2[door_day[door]] door1_back door1_back_night door2_back door2_back_night"
                    + " clock[face hour_handle minute_handle]] first_line_house_1" + HOUSE + " first_line_house_2" + HOUSE
                    + " first_line_house_3" + HOUSE + " first_line_house_4" + HOUSE + " shop" + HOUSE + " cafe" + HOUSE
                    + " streetLife[cafeTable1[vase] cafeTable2[vase]]" + WINDOW_FIGURES},
            "station", new String[]{"1200", "1200", "860", "windTurbineBig[wheel] windTurbineSmall[wheel] @AirplaneMc[color] @SimpleBird"
                    + " streetLife[house1" + DOORS_HOUSE + " house2" + DOORS_HOUSE + " house3" + HOUSE + " terminal" + DOORS_HOUSE
                    + " house4" + DOORS_HOUSE + " house5" + DOORS_HOUSE + LANTERNS + "] @LanternGroundLightMask" + WINDOW_FIGURES},
            "valley", new String[]{"960", "960", "750", "@Sheep"},
            "seaside", new String[]{"960", "960", "715", "village_mc[palm1_mc palm2_mc palm3_mc palm4_mc palm5_mc palm6_mc palm7_mc"
                    + " house1_mc[body_mc] house4_mc[body_mc] house5_mc[body_mc] house6_mc[body_mc] house7_mc[body_mc]"
                    + " lantern1_mc[body_mc light_mc] lantern2_mc[body_mc light_mc] lantern3_mc[body_mc light_mc] lantern4_mc[body_mc light_mc]]"
                    + " sea_mc[steep1_mc steep2_mc steep3_mc beacon_mc[body_mc]]"
                    + " @AirplaneMc[color] @BeaconLight_Lamp @BeaconLight_Ray @MotorVessel[body_mc] @Yaht @SimpleBird"},
            "airport", new String[]{"960", "960", "806", "@RunawayCar[body] @BeaconLight_Lamp @BeaconLight_Ray"},
            "oriental", new String[]{"960", "960", "795", "house_mc[lantern1_mc[body_mc on_mc off_mc]]"},
            "ocean", new String[]{"960", "200", "0", "@Fish @Boat[front[body light] back[body light]] @Iceberg @yolib/duck-08 @Drop"});

    /** The ground's colour in each season. */
    private static final Map<String, Integer> SEASON_COLORS = Map.of(
            "spring", 0x8cc63f, "summer", 0x3f8f2f, "autumn", 0xc08a2c, "naked", 0x7d6b55, "winter", 0xe6eef5);

    /** The view's pixels a vector unit. */
    private static final float VECTOR_SCALE = 4 / 3f;

    /** A symbol's square in the atlas, in pixels. */
    private static final int SYMBOL_SIZE = 16;

    private final HttpServer server;
    private final List<String> appdataRequests = new ArrayList<>();

    private LandscapeStubServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts on the given port, 0 for any free one.
     */
    public static LandscapeStubServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        LandscapeStubServer stub = register(server);
        server.start();
        return stub;
    }

    /** Adds the landscape server's handlers to the server (host landscape.stub.test). */
    public static LandscapeStubServer register(HttpServer server) {
        LandscapeStubServer stub = new LandscapeStubServer(server);
        server.createContext("/api/showcase", stub::handleShowcase);
        server.createContext("/api/random_landscape", stub::handleRandom);
        server.createContext("/files/", stub::handleFile);
        server.createContext("/appdata/", stub::handleAppdata);
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getRootDomain() {
        return StubServers.ROOT_HOST + ":" + getPort();
    }

    /** The paths of the appdata files asked for so far, in order. */
    public synchronized List<String> getAppdataRequests() {
        return new ArrayList<>(appdataRequests);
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
        int next = (Math.max(current, 0) + 1 + Math.floorMod(counter, n - 1)) % n;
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

    private void handleAppdata(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        synchronized (this) {
            appdataRequests.add(path);
        }
        String[] parts = path.split("/");
        // "", "appdata", "landscape", landscape, "<season>_<version>.zip"
        String[] landscape = parts.length == 5 ? NATIVE_LANDSCAPES.get(parts[3]) : null;
        String fileName = parts.length == 5 ? parts[4] : "";
        int underscore = fileName.lastIndexOf('_');
        Integer color = underscore == -1 ? null : SEASON_COLORS.get(fileName.substring(0, underscore));
        if (landscape == null || color == null || !fileName.endsWith(".zip")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String name = fileName.substring(0, fileName.length() - ".zip".length());
        int width = Math.round(Integer.parseInt(landscape[0]) * VECTOR_SCALE);
        int horizon = Math.round(Integer.parseInt(landscape[2]) * VECTOR_SCALE);
        int groundHeight = Math.max(1, Math.round(Integer.parseInt(landscape[1]) * VECTOR_SCALE) - horizon);
        List<String> regions = new ArrayList<>();
        FlatBufferBuilder fb = new FlatBufferBuilder();
        fb.forceDefaults(true);
        List<Integer> nodes = new ArrayList<>();
        nodes.add(node(fb, "ground", 0, horizon, false, region(fb, 0, 0, width, groundHeight), new int[0]));
        parse(fb, landscape[3], 0, nodes, regions, groundHeight);
        int root = node(fb, null, Double.NaN, Double.NaN, false, 0, tables(nodes));
        fb.finish(root);

        BufferedImage atlas = new BufferedImage(Math.max(width, SYMBOL_SIZE * Math.max(1, regions.size())),
                groundHeight + SYMBOL_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, width, groundHeight);
        for (int i = 0; i < regions.size(); i++) {
            g.setColor(new Color(regions.get(i).hashCode() & 0xffffff));
            g.fillRect(i * SYMBOL_SIZE, groundHeight, SYMBOL_SIZE, SYMBOL_SIZE);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(atlas, "png", png);

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(name + ".bin"));
            out.write(fb.sizedByteArray());
            out.putNextEntry(new ZipEntry(name + ".png"));
            out.write(png.toByteArray());
        }
        send(ex, 200, "application/zip", zip.toByteArray());
    }

    /**
     * Adds the tables of the nodes that the description holds from pos, up to its end or the
     * bracket that closes them, to nodes; gives the position after them. A node is its name, a
     * symbol's marked "@", followed by its children in brackets for a container.
     */
    private static int parse(FlatBufferBuilder fb, String spec, int pos, List<Integer> nodes, List<String> regions, int top) {
        while (pos < spec.length()) {
            char c = spec.charAt(pos);
            if (c == ' ') {
                pos++;
                continue;
            }
            if (c == ']') return pos + 1;
            boolean symbol = c == '@';
            if (symbol) pos++;
            int end = pos;
            while (end < spec.length() && " []".indexOf(spec.charAt(end)) == -1) end++;
            String name = spec.substring(pos, end);
            if (end < spec.length() && spec.charAt(end) == '[') {
                List<Integer> children = new ArrayList<>();
                pos = parse(fb, spec, end + 1, children, regions, top);
                nodes.add(node(fb, name, Double.NaN, Double.NaN, symbol, 0, tables(children)));
            } else {
                nodes.add(imageNode(fb, name, symbol, regions, top));
                pos = end;
            }
        }
        return pos;
    }

    private static int[] tables(List<Integer> offsets) {
        return offsets.stream().mapToInt(Integer::intValue).toArray();
    }

    /** An image node showing the next square of the atlas (in the row under the ground). */
    private static int imageNode(FlatBufferBuilder fb, String name, boolean symbol, List<String> regions, int top) {
        int region = region(fb, SYMBOL_SIZE * regions.size(), top, SYMBOL_SIZE, SYMBOL_SIZE);
        regions.add(name);
        return node(fb, name, 0, 0, symbol, region, new int[0]);
    }

    private static int region(FlatBufferBuilder fb, float x, float y, float width, float height) {
        fb.startTable(4);
        fb.addFloat(0, x, 0);
        fb.addFloat(1, y, 0);
        fb.addFloat(2, width, 0);
        fb.addFloat(3, height, 0);
        return fb.endTable();
    }

    /**
     * A display object table: an image when it has a region (placed at x, y), else a container; a
     * symbol is left out of the scene and built by its name.
     */
    private static int node(FlatBufferBuilder fb, String name, double x, double y, boolean symbol, int region, int[] children) {
        int nameOffset = name == null ? 0 : fb.createString(name);
        int type = region == 0 ? 0 : fb.createString("image");
        int visible = symbol ? fb.createString("true") : 0;
        int childVector = children.length == 0 ? 0 : fb.createVectorOfTables(children);
        fb.startTable(12);
        if (nameOffset != 0) fb.addOffset(0, nameOffset, 0);
        if (type != 0) fb.addOffset(1, type, 0);
        if (!Double.isNaN(x)) {
            fb.addDouble(2, x, 0);
            fb.addDouble(3, y, 0);
        }
        if (visible != 0) fb.addOffset(8, visible, 0);
        if (region != 0) fb.addOffset(9, region, 0);
        if (childVector != 0) fb.addOffset(11, childVector, 0);
        return fb.endTable();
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
