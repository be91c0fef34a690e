// Stand-in for the app's backend (the /api/v1/device/... endpoints that ApiClient calls), which can't be had
// here: a small HTTP server on loopback that keeps devices in memory. Its heartbeat is the licence check and
// always answers "authorized": false. The app reaches it only through the server-URL setting.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    private static final String PREFIX = "/api/v1/device/";

    /** One registered device and what it sent. */
    public static class Device {
        public final String deviceId;
        public final String uid;
        public final String code;
        public String token;
        public boolean paused;
        public boolean diagRequested;
        public String pushProvider;
        public String pushToken;

        Device(String deviceId, String uid, String code) {
            this.deviceId = deviceId;
            this.uid = uid;
            this.code = code;
        }
    }

    /** One request as it came: its endpoint, the device it named, the answer's status and the body. */
    public static class Received {
        public final String endpoint;
        public final String uid;
        public final int status;
        public final JSONObject body;

        Received(String endpoint, String uid, int status, JSONObject body) {
            this.endpoint = endpoint;
            this.uid = uid;
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> byDeviceId = new HashMap<>();
    private final Map<String, Device> byUid = new HashMap<>();
    private final List<Received> received = new ArrayList<>();

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts on the given loopback port; 0 takes a free one. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Device device(String uid) {
        return byUid.get(uid);
    }

    /** Asks the device for diagnostics: its next report or heartbeat answers diag_requested: true. */
    public synchronized void requestDiag(String uid) {
        byUid.get(uid).diagRequested = true;
    }

    /** The requests that reached an endpoint ("register", "report", "heartbeat", ...), oldest first. */
    public synchronized List<Received> received(String endpoint) {
        List<Received> out = new ArrayList<>();
        for (Received r : received) if (r.endpoint.equals(endpoint)) out.add(r);
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        String endpoint = ex.getRequestURI().getPath().substring(PREFIX.length());
        int status;
        JSONObject answer = new JSONObject();
        String uid = null;
        JSONObject body = new JSONObject();
        try {
            body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                if (!"POST".equals(ex.getRequestMethod())) {
                    status = 405;
                } else if (endpoint.equals("register")) {
                    Device d = register(body.getString("device_id"));
                    uid = d.uid;
                    answer.put("device_uid", d.uid).put("device_code", d.code).put("device_token", d.token);
                    status = 200;
                } else {
                    Device d = authorize(ex.getRequestHeaders().getFirst("Authorization"), body, endpoint);
                    if (d == null) {
                        status = 401;
                        answer.put("error", "unauthorized");
                    } else {
                        uid = d.uid;
                        status = answer(endpoint, d, body, answer);
                    }
                }
                if (uid == null) uid = body.optString("device_uid", "-");
                received.add(new Received(endpoint, uid, status, body));
            }
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject();
        }
        System.out.println("[backend] " + endpoint + " device=" + (uid == null ? "-" : uid) + " status=" + status);
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A new device gets a uid and pairing code; every registration gives a new token, ending the old one. */
    private Device register(String deviceId) {
        Device d = byDeviceId.get(deviceId);
        if (d == null) {
            d = new Device(deviceId, "dev-" + UUID.randomUUID().toString().substring(0, 8),
                    String.format("%06d", random.nextInt(1_000_000)));
            byDeviceId.put(deviceId, d);
            byUid.put(d.uid, d);
        }
        d.token = UUID.randomUUID().toString();
        return d;
    }

    /** The bearer token must be the current token of the body's device_uid (diag: of any device). */
    private Device authorize(String header, JSONObject body, String endpoint) {
        if (header == null || !header.startsWith("Bearer ")) return null;
        String token = header.substring("Bearer ".length());
        if (endpoint.equals("diag")) {
            for (Device d : byUid.values()) if (token.equals(d.token)) return d;
            return null;
        }
        Device d = byUid.get(body.optString("device_uid"));
        return d != null && token.equals(d.token) ? d : null;
    }

    private int answer(String endpoint, Device d, JSONObject body, JSONObject answer) throws JSONException {
        switch (endpoint) {
            case "report":
                answer.put("ok", true).put("diag_requested", d.diagRequested);
                return 200;
            case "heartbeat":
                // the licence check: this stand-in never grants a licence
                answer.put("authorized", false).put("diag_requested", d.diagRequested);
                return 200;
            case "report-push-token":
                d.pushProvider = body.optString("push_provider");
                d.pushToken = body.optString("push_token");
                answer.put("ok", true);
                return 200;
            case "checkin":
                answer.put("ok", true);
                return 200;
            case "pause":
            case "resume":
                d.paused = endpoint.equals("pause");
                answer.put("ok", true);
                return 200;
            case "diag":
                d.diagRequested = false;
                answer.put("ok", true);
                return 200;
            default:
                answer.put("error", "not found");
                return 404;
        }
    }
}
