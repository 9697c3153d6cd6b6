// Stand-in for the sky-mask detection server (ml.ROOT): local HTTP handlers for tests and the start command.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Answers the app's sky-mask requests on a server's port (host ml.stub.test):
 * <ul>
 * <li>POST /q_sky_mask?cid= (multipart, field "file" a JPEG photo): the job is made and its mask
 * worked out from the photo; the answer is the job's status {"id", "key", "status": "pending",
 * "wait_ms"};</li>
 * <li>GET /q_sky_mask/ID/KEY: the mask as a PNG of the photo's size, sky white and the
 * rest black (as in landscape files); or {"status": "failed", "detail": "sky_not_found"} when the photo shows no
 * sky;</li>
 * <li>POST /q_sky_mask/ID/KEY/done: the job and its mask are dropped.</li>
 * </ul>
 * Sky is told from the rest by colour and place: pixels of a sky colour (blue, or a bright grey
 * of clouds) joined to the photo's top edge.
 */
public final class SkyMaskStubServer {
    private static final long WAIT_MS = 300;

    private final Map<String, Job> jobs = new HashMap<>();
    private int uploadCount;

    private static final class Job {
        final String key;
        final byte[] maskPng;

        Job(String key, byte[] maskPng) {
            this.key = key;
            this.maskPng = maskPng;
        }
    }

    private SkyMaskStubServer() {
    }

    /** Adds the sky-mask handlers to the server. */
    public static SkyMaskStubServer register(HttpServer server) {
        SkyMaskStubServer ml = new SkyMaskStubServer();
        server.createContext("/q_sky_mask", ml::handle);
        return ml;
    }

    /** Photos uploaded so far. */
    public synchronized int getUploadCount() {
        return uploadCount;
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring("/q_sky_mask".length()).split("/");
        boolean post = "POST".equals(ex.getRequestMethod());
        if (parts.length <= 1 && post) {
            upload(ex);
            return;
        }
        Job job;
        synchronized (this) {
            job = parts.length >= 3 ? jobs.get(parts[1]) : null;
            if (job == null || !job.key.equals(parts[2])) {
                send(ex, 404, "text/plain", "no such job".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (post && parts.length == 4 && "done".equals(parts[3])) {
                jobs.remove(parts[1]);
                send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        if (job.maskPng == null) {
            sendStatus(ex, parts[1], job.key, "failed", "sky_not_found");
        } else {
            send(ex, 200, "image/png", job.maskPng);
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] photo = type == null ? null : filePart(body, type);
        BufferedImage image = photo == null ? null : ImageIO.read(new ByteArrayInputStream(photo));
        if (image == null) {
            send(ex, 400, "text/plain", "no photo".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] mask = maskPng(image);
        String id;
        String key = Long.toHexString(System.nanoTime());
        synchronized (this) {
            uploadCount++;
            id = String.valueOf(uploadCount);
            jobs.put(id, new Job(key, mask));
        }
        sendStatus(ex, id, key, "pending", null);
    }

    /** The bytes of the multipart body's part named "file", null when there is none. */
    private static byte[] filePart(byte[] body, String contentType) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) return null;
        byte[] boundary = ("--" + contentType.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String sep = new String(boundary, StandardCharsets.ISO_8859_1);
        int start = 0;
        while ((start = text.indexOf(sep, start)) >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + sep, start + sep.length());
            if (headersEnd < 0 || next < 0) return null;
            if (text.substring(start, headersEnd).contains("name=\"file\"")) {
                return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next + 2;
        }
        return null;
    }

    /** A sky colour: blue over red, or bright with little colour (clouds, haze). */
    static boolean isSkyColor(int rgb) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int bl = rgb & 0xff;
        int max = Math.max(r, Math.max(g, bl));
        int min = Math.min(r, Math.min(g, bl));
        boolean blue = bl > 90 && bl > r + 20 && bl >= g;
        boolean cloud = min > 170 && max - min < 40;
        return blue || cloud;
    }

    /**
     * The mask PNG (sky white, the rest black), null when sky covers less than 2% of
     * the photo: the sky-coloured pixels reached from the top row, neighbour by neighbour.
     */
    static byte[] maskPng(BufferedImage image) throws IOException {
        int w = image.getWidth();
        int h = image.getHeight();
        boolean[] sky = new boolean[w * h];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int x = 0; x < w; x++) {
            if (isSkyColor(image.getRGB(x, 0))) {
                sky[x] = true;
                queue.add(x);
            }
        }
        int count = 0;
        int[] dx = {1, -1, 0, 0};
        int[] dy = {0, 0, 1, -1};
        while (!queue.isEmpty()) {
            int p = queue.poll();
            count++;
            int x = p % w;
            int y = p / w;
            for (int i = 0; i < 4; i++) {
                int nx = x + dx[i];
                int ny = y + dy[i];
                if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                int n = ny * w + nx;
                if (!sky[n] && isSkyColor(image.getRGB(nx, ny))) {
                    sky[n] = true;
                    queue.add(n);
                }
            }
        }
        if (count * 50 < w * h) return null;
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < sky.length; i++) {
            mask.setRGB(i % w, i / w, sky[i] ? 0xFFFFFFFF : 0xFF000000);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(mask, "png", out);
        return out.toByteArray();
    }

    private static void sendStatus(HttpExchange ex, String id, String key, String status, String detail) throws IOException {
        String json = "{\"id\":\"" + id + "\",\"key\":\"" + key + "\",\"status\":\"" + status + "\",\"wait_ms\":" + WAIT_MS
                + (detail == null ? "" : ",\"detail\":\"" + detail + "\"") + "}";
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
