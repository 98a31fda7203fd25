// Stand-in for the ad servers that ru.prinotix.ads and PrinoTixHelper talk to: ad settings, OpenRTB bids
// (with the placeholder media they name), events and errors. HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443;
// stubs/hosts points the host names here. Not the real services: a plain answer that lets the project's code run.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as a program (main) or from a test (start/stop). The certificate is the keystore that clients trust
 * through javax.net.ssl.trustStore (made by the build in target/). What the events and errors servers
 * received is kept in memory (events(), errors()) and in target/standin-events.log and
 * target/standin-errors.log, one posted body a line.
 */
public class AdServers {

    private static final String DIR = "stubs/standin/";
    private static final String MEDIA_URL = "https://rtb.prinotix.ru/media/placeholder.mp4";
    private static final String EVENTS_URL = "https://rtb.adserver.example/auth/put/";
    private static final String COOKIE_DOMAIN = "rtb.prinotix.ru";
    private static final String LOOP_URL = "https://rtb.prinotix.ru/vast/loop";

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService executor;
    private static boolean brokenAdm;
    private static boolean wrapperLoop;

    private static final List<String> bidRequests = Collections.synchronizedList(new ArrayList<String>());
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Ad servers' stand-in on 127.0.0.1:80 (HTTP) and 127.0.0.1:443 (HTTPS)");
    }

    /** Starts both servers unless they run; empties the logs either way. */
    public static synchronized void start() throws Exception {
        bidRequests.clear();
        events.clear();
        errors.clear();
        brokenAdm = false;
        wrapperLoop = false;
        Files.createDirectories(Paths.get("target"));
        Files.write(Paths.get("target/standin-events.log"), new byte[0]);
        Files.write(Paths.get("target/standin-errors.log"), new byte[0]);
        if (http != null) {
            return;
        }
        String storeFile = System.getProperty("javax.net.ssl.trustStore", "target/standin.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(storeFile)) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        executor = Executors.newCachedThreadPool();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", AdServers::handle);
            server.setExecutor(executor);
            server.start();
        }
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            executor.shutdownNow();
            http = null;
            https = null;
        }
    }

    /** Bodies posted to the bid server, oldest first. */
    public static List<String> bidRequests() {
        return copy(bidRequests);
    }

    /** Bodies posted to the events server, oldest first. */
    public static List<String> events() {
        return copy(events);
    }

    /** Bodies posted to the errors server, oldest first. */
    public static List<String> errors() {
        return copy(errors);
    }

    /** With true, bids carry ad markup that is no VAST document, as a faulty ad server's would. */
    public static void setBrokenAdm(boolean broken) {
        brokenAdm = broken;
    }

    /** With true, bids carry a VAST wrapper whose next document is that wrapper again, as a misconfigured server's would. */
    public static void setWrapperLoop(boolean loop) {
        wrapperLoop = loop;
    }

    private static List<String> copy(List<String> list) {
        synchronized (list) {
            return new ArrayList<String>(list);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (host.equals("admin.adsettings.example") && path.startsWith("/prinotix-ctl/")) {
                settings(exchange, path.substring("/prinotix-ctl/".length()));
            } else if (host.equals("rtb.prinotix.ru") && path.equals("/auth/get/")) {
                bidRequests.add(body);
                bids(exchange, new JSONObject(body));
            } else if (host.equals("rtb.prinotix.ru") && path.equals("/vast/loop")) {
                send(exchange, 200, "application/xml", loopWrapper().getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("rtb.prinotix.ru") && path.equals("/media/placeholder.mp4")) {
                send(exchange, 200, "video/mp4", Files.readAllBytes(Paths.get(DIR + "placeholder.mp4")));
            } else if (host.equals("rtb.adserver.example") && path.equals("/auth/put/")) {
                record(events, "target/standin-events.log", body.isEmpty() ? exchange.getRequestURI().toString() : body);
                send(exchange, 200, "text/plain", new byte[0]);
            } else if (host.equals("rtb.ads-sdk.example") && path.equals("/auth/log")) {
                record(errors, "target/standin-errors.log", body);
                send(exchange, 200, "text/plain", new byte[0]);
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void settings(HttpExchange exchange, String packageName) throws IOException {
        Properties all = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(DIR + "adsettings.properties"), StandardCharsets.UTF_8)) {
            all.load(in);
        }
        String json = all.getProperty(packageName);
        if (json == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One bid an impression, under its id; a banner gets a companion of its size, a video a linear ad. */
    private static void bids(HttpExchange exchange, JSONObject request) throws Exception {
        JSONArray imps = request.optJSONArray("imp");
        JSONArray bids = new JSONArray();
        for (int i = 0; imps != null && i < imps.length(); i++) {
            JSONObject imp = imps.getJSONObject(i);
            String bidId = UUID.randomUUID().toString();
            String vast;
            if (imp.has("banner")) {
                vast = bannerVast(bidId, imp.getJSONObject("banner"));
            } else if (imp.has("video")) {
                vast = videoVast(bidId);
            } else {
                continue;
            }
            String adm = brokenAdm ? "no VAST here" : wrapperLoop ? loopWrapper() : vast;
            bids.put(new JSONObject().put("id", bidId).put("impid", imp.getString("id"))
                    .put("adm", URLEncoder.encode(adm, "UTF-8")));
        }
        if (bids.length() == 0) {
            send(exchange, 204, null, null);
            return;
        }
        // The cookie the client sent back is kept; a client without one gets a new one.
        JSONObject sent = request.optJSONObject("ext") == null ? null : request.getJSONObject("ext").optJSONObject("cookies");
        JSONObject cookie = sent == null ? null : sent.optJSONObject(COOKIE_DOMAIN);
        if (cookie == null) {
            cookie = new JSONObject().put("uid", UUID.randomUUID().toString());
        }
        JSONObject response = new JSONObject()
                .put("id", request.getString("id"))
                .put("seatbid", new JSONArray().put(new JSONObject().put("bid", bids)))
                .put("ext", new JSONObject().put("cookies", new JSONObject().put(COOKIE_DOMAIN, cookie)));
        send(exchange, 200, "application/json; charset=utf-8", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String bannerVast(String bidId, JSONObject banner) {
        int w = banner.optInt("w");
        int h = banner.optInt("h");
        String html = "<html><body style=\"margin:0\"><div style=\"width:100%;height:" + h + "px;background:#e8a33c;"
                + "color:#1a1a1a;font:bold 16px sans-serif;text-align:center;line-height:" + h + "px\">"
                + "Advertisement " + w + "x" + h + "</div></body></html>";
        return inline(bidId, "Placeholder banner",
                "<CompanionAds><Companion width=\"" + w + "\" height=\"" + h + "\">"
                + "<HTMLResource>" + xml(html) + "</HTMLResource>"
                + "<TrackingEvents>" + tracking(bidId, "creativeView") + "</TrackingEvents>"
                + "</Companion></CompanionAds>");
    }

    private static String videoVast(String bidId) {
        return inline(bidId, "Placeholder video",
                "<Linear><Duration>00:00:05</Duration><TrackingEvents>"
                + tracking(bidId, "start") + tracking(bidId, "firstQuartile") + tracking(bidId, "midpoint")
                + tracking(bidId, "thirdQuartile") + tracking(bidId, "complete")
                + "</TrackingEvents><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"320\" height=\"180\">"
                + MEDIA_URL + "</MediaFile></MediaFiles></Linear>");
    }

    private static String inline(String bidId, String title, String creative) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"><Ad id=\"" + bidId + "\"><InLine>"
                + "<AdSystem>standin</AdSystem><AdTitle>" + title + "</AdTitle>"
                + "<Impression>" + xml(eventUrl(bidId, "impression")) + "</Impression>"
                + "<Creatives><Creative>" + creative + "</Creative></Creatives></InLine></Ad></VAST>";
    }

    private static String loopWrapper() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"><Ad id=\"loop\"><Wrapper>"
                + "<AdSystem>standin</AdSystem><VASTAdTagURI>" + LOOP_URL + "</VASTAdTagURI></Wrapper></Ad></VAST>";
    }

    private static String tracking(String bidId, String event) {
        return "<Tracking event=\"" + event + "\">" + xml(eventUrl(bidId, event)) + "</Tracking>";
    }

    /** Event URLs name the events server, so they show in its log when the client posts them. */
    private static String eventUrl(String bidId, String event) {
        return EVENTS_URL + "?event=" + event + "&bid=" + bidId;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static synchronized void record(List<String> log, String file, String body) throws IOException {
        log.add(body);
        try (FileWriter out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
            out.write(body.replace('\n', ' ') + "\n");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
