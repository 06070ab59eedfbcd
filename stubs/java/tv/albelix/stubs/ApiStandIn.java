package tv.albelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Free/Oqee web API, which can't be reached from this machine. It serves, on
 * 127.0.0.1, what the app's callers read: the service plan, the EPG computed from a daily schedule
 * per channel, channel and programme pictures drawn in the channel's colour, a live DASH manifest
 * (no media segments: 404), a sign-in that checks the accounts in stubs/data, and a Widevine
 * licence server that always refuses. Its data is in stubs/data.
 *
 * The app's https hosts are routed here by a URL stream-handler factory, installed once per JVM,
 * that reads the current port from the system property PORT_PROPERTY and fails for other hosts.
 */
public final class ApiStandIn {
    public static final String PORT_PROPERTY = "albelix.standin.port";
    private static final Set<String> HOSTS = Set.of("api.oqee.net", "license.oqee.net", "api-proxad.oqee.net");
    private static final Path DATA = Path.of("stubs", "data");
    private static final long EPG_WINDOW_SECONDS = 6L * 3600L;

    private final HttpServer server;
    private final String servicePlan;
    private final JSONObject channels;
    private final JSONObject schedules;
    private final JSONArray accounts;

    private ApiStandIn() throws IOException, JSONException {
        servicePlan = read("service_plan.json");
        channels = new JSONObject(servicePlan).getJSONObject("result").getJSONObject("channels");
        schedules = new JSONObject(read("schedules.json"));
        accounts = new JSONObject(read("accounts.json")).getJSONArray("accounts");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on a free port and points the app's hosts at it.
     */
    public static ApiStandIn start() throws Exception {
        ApiStandIn standIn = new ApiStandIn();
        standIn.server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(standIn.server.getAddress().getPort()));
        routeAppHosts();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    private static synchronized void routeAppHosts() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    if (!HOSTS.contains(url.getHost())) throw new IOException("Hôte injoignable ici : " + url.getHost());
                    int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }

                @Override protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    return openConnection(url);
                }
            });
        } catch (Error alreadySet) {
            // The factory can be set once per JVM; the one in place reads the port property.
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        try {
            if (path.equals("/api/v6/service_plan")) {
                send(exchange, 200, "application/json", servicePlan.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/v1/epg/all/") && parts.length == 6) {
                long hour = Long.parseLong(parts[5]);
                JSONObject entries = new JSONObject();
                for (Iterator<String> ids = channels.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    entries.put(id, programmes(id, hour, hour + 3600L));
                }
                sendJson(exchange, new JSONObject().put("entries", entries));
            } else if (path.startsWith("/api/v1/epg/by_channel/") && parts.length == 7) {
                long window = Long.parseLong(parts[6]);
                sendJson(exchange, new JSONObject().put("entries", programmes(parts[5], window, window + EPG_WINDOW_SECONDS)));
            } else if (path.startsWith("/images/") && parts.length == 5 && channels.has(parts[2])) {
                int width = Integer.parseInt(parts[4].replace(".png", ""));
                int height = parts[3].equals("logo") ? width : width * 9 / 16;
                send(exchange, 200, "image/png", picture(channels.getJSONObject(parts[2]).optString("color"), width, height));
            } else if (path.startsWith("/playlist/v1/live/") && path.endsWith("/live.mpd") && knownDash(parts[4])) {
                send(exchange, 200, "application/dash+xml", manifest().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/v1/user/login") && exchange.getRequestMethod().equals("POST")) {
                signIn(exchange);
            } else if (path.equals("/api/v1/live/license/widevine")) {
                send(exchange, 403, "application/json", "{\"error\":\"licence refusée\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException | RuntimeException error) {
            send(exchange, 400, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Lays the channel's daily list end to end from each midnight (UTC), cut at the next one, and
     * keeps the programmes that overlap [from, to).
     */
    private JSONArray programmes(String channelId, long from, long to) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray day = schedules.optJSONArray(channelId);
        if (day == null) return result;
        for (long midnight = (from / 86400L - 1) * 86400L; midnight < to; midnight += 86400L) {
            long start = midnight;
            for (int index = 0; start < midnight + 86400L; index = (index + 1) % day.length()) {
                JSONObject entry = day.getJSONObject(index);
                long end = Math.min(midnight + 86400L, start + entry.getLong("duration") * 60L);
                if (end > from && start < to) {
                    JSONObject live = new JSONObject();
                    for (String key : new String[] {"title", "sub_title", "description", "category", "sub_category"}) {
                        live.put(key, entry.getString(key));
                    }
                    live.put("start", start).put("end", end);
                    JSONObject pictures = new JSONObject().put("main", entry.getString("main")).put("preview", entry.getString("preview"));
                    result.put(new JSONObject().put("live", live).put("pictures", pictures));
                }
                start = end;
            }
        }
        return result;
    }

    private boolean knownDash(String dashId) {
        for (Iterator<String> ids = channels.keys(); ids.hasNext(); ) {
            JSONObject streams = channels.optJSONObject(ids.next()).optJSONObject("streams");
            if (streams != null && !dashId.isEmpty() && dashId.equals(streams.optString("dash"))) return true;
        }
        return false;
    }

    /**
     * A dynamic manifest that started four hours ago with a four-hour time-shift window: one
     * H.264 video and one AAC audio representation, 4 s segments.
     */
    private static String manifest() {
        Instant now = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\""
            + " availabilityStartTime=\"" + now.minusSeconds(4 * 3600) + "\" publishTime=\"" + now + "\""
            + " minimumUpdatePeriod=\"PT30S\" timeShiftBufferDepth=\"PT4H\" minBufferTime=\"PT4S\" suggestedPresentationDelay=\"PT12S\">\n"
            + " <Period id=\"1\" start=\"PT0S\">\n"
            + "  <AdaptationSet contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">\n"
            + "   <SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"1\" initialization=\"video/init.mp4\" media=\"video/$Number$.m4s\"/>\n"
            + "   <Representation id=\"video\" codecs=\"avc1.64001f\" width=\"1280\" height=\"720\" frameRate=\"25\" bandwidth=\"2500000\"/>\n"
            + "  </AdaptationSet>\n"
            + "  <AdaptationSet contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"fr\" segmentAlignment=\"true\">\n"
            + "   <SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"1\" initialization=\"audio/init.mp4\" media=\"audio/$Number$.m4s\"/>\n"
            + "   <Representation id=\"audio\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\" bandwidth=\"128000\"/>\n"
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + " <UTCTiming schemeIdUri=\"urn:mpeg:dash:utc:direct:2014\" value=\"" + now + "\"/>\n"
            + "</MPD>\n";
    }

    /**
     * Answers a session for a known username and password, with a rights JWT (unsigned: the app
     * does not check signatures) built from the account's channels, packs and canal rights.
     */
    private void signIn(HttpExchange exchange) throws IOException, JSONException {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        for (int index = 0; index < accounts.length(); index++) {
            JSONObject account = accounts.getJSONObject(index);
            if (!account.getString("username").equals(body.optString("username"))
                    || !account.getString("password").equals(body.optString("password"))) continue;
            long now = System.currentTimeMillis() / 1000L;
            JSONObject claims = new JSONObject()
                .put("sub", account.getString("username"))
                .put("iat", now)
                .put("rights", account.getJSONObject("rights"))
                .put("canal_rights", account.getJSONObject("canal_rights"));
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            String rightsToken = encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
            JSONObject result = new JSONObject()
                .put("access_token", "access-" + Long.toHexString(Double.doubleToLongBits(Math.random())))
                .put("rights_token", rightsToken)
                .put("profile_name", account.getString("profile_name"))
                .put("expires_at", now + 3600L);
            sendJson(exchange, result);
            return;
        }
        send(exchange, 401, "application/json", "{\"error\":\"identifiants refusés\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] picture(String color, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.decode(color));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, JSONObject result) throws IOException, JSONException {
        send(exchange, 200, "application/json", new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String read(String name) throws IOException {
        return Files.readString(DATA.resolve(name));
    }
}
