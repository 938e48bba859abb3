/*
 * Stand-in for the ad server behind TGADConfig.bestSite: a plain local server, on the JDK's own
 * HTTP server, so that the SDK's requests, downloads and tracking pings have something to reach.
 * It is not the real ad server and chooses no ads: it answers from an inventory it is given.
 *
 * Inventory: a JSON object keyed by adtype ("0" reward video, "1" interstitial, "3" banner); each
 * value is one reply, or an array of replies given in turn. "{base}" in any text becomes this
 * server's address, so media and tracking URLs can point back at it.
 *
 * POST: the inventory reply for the body's "adtype", with "error":"" added; a non-empty "error"
 * where the inventory has none. The same data as XML where the body's "type" is "xml".
 * GET /media/NAME: that file of the media folder. Any other GET (a tracking ping): 200.
 *
 * Run: adserver.AdServerStub PORT INVENTORY.json MEDIA_DIR (see README.md).
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServerStub implements HttpHandler {

    private final JSONObject inventory;
    private final File mediaDir;
    private final Map<String, Integer> turns = new HashMap<>();
    private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    private final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
    private HttpServer server;
    private String base;

    public AdServerStub(JSONObject inventory, File mediaDir) {
        this.inventory = inventory;
        this.mediaDir = mediaDir;
    }

    /** Listens on 127.0.0.1; port 0 takes a free one. */
    public AdServerStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's address, e.g. http://127.0.0.1:8080 */
    public String base() {
        return base;
    }

    /** One line per request, as printed. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** The bodies of the POSTs received. */
    public List<JSONObject> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                answerAdRequest(exchange);
            } else {
                String path = exchange.getRequestURI().getPath();
                log("GET " + exchange.getRequestURI());
                File media = new File(mediaDir, path.substring(path.lastIndexOf('/') + 1));
                if (path.startsWith("/media/") && media.isFile()) {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(media.toPath()));
                } else if (path.startsWith("/media/")) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "text/plain", new byte[0]);
                }
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void answerAdRequest(HttpExchange exchange) throws IOException, JSONException {
        JSONObject body = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        requests.add(body);
        String adType = body.optString("adtype");
        JSONObject app = body.optJSONObject("app");
        JSONObject user = body.optJSONObject("user");
        log("POST adtype=" + adType + " appid=" + (app == null ? "" : app.optString("appid"))
                + " tgid=" + (user == null ? "" : user.optString("tgid")) + " gdpr=" + body.optString("gdpr")
                + " agerestricted=" + body.optString("agerestricted") + " token=" + body.optString("token"));

        JSONObject reply = nextReply(adType);
        if (reply == null) {
            reply = new JSONObject().put("error", "no ad for adtype " + adType);
        } else {
            reply = new JSONObject(reply.toString().replace("{base}", base));
            reply.put("error", "");
        }
        if ("xml".equals(body.optString("type"))) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            element(xml, "response", reply);
            send(exchange, 200, "text/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONObject nextReply(String adType) {
        Object entry = inventory.opt(adType);
        if (entry instanceof JSONArray) {
            JSONArray replies = (JSONArray) entry;
            if (replies.length() == 0) {
                return null;
            }
            int turn = turns.containsKey(adType) ? turns.get(adType) : 0;
            turns.put(adType, turn + 1);
            return replies.optJSONObject(turn % replies.length());
        }
        return entry instanceof JSONObject ? (JSONObject) entry : null;
    }

    /** Objects become child elements, arrays <item> children, anything else escaped text. */
    private static void element(StringBuilder xml, String tag, Object value) {
        xml.append('<').append(tag).append('>');
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                element(xml, key, object.opt(key));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                element(xml, "item", array.opt(i));
            }
        } else if (value != null && value != JSONObject.NULL) {
            xml.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        xml.append("</").append(tag).append('>');
    }

    private void log(String line) {
        lines.add(line);
        System.out.println("[ad server] " + line);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: AdServerStub PORT INVENTORY.json MEDIA_DIR");
            System.exit(2);
        }
        JSONObject inventory = new JSONObject(new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8));
        AdServerStub stub = new AdServerStub(inventory, new File(args[2])).start(Integer.parseInt(args[0]));
        System.out.println("[ad server] listening on " + stub.base() + " (bestSite " + stub.base() + "/ad)");
    }
}
