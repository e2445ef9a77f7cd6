// Stand-in for the app's server: the /api JSON endpoints (Basic auth), /images and /password/reset, answered
// from in-memory tables loaded from stubs/server/seed.json. Pusher Channels is stood in for by PusherStandIn.
package serverstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerStandIn {
    public static final int HTTP_PORT = 8090, PUSHER_PORT = 8091;
    static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("driver-app:stand-in-secret".getBytes(StandardCharsets.UTF_8));
    static final String[] PROFILE = {"id", "firstname", "lastname", "stripe_customer_id", "email", "mobile", "address",
            "language", "disabled", "mobile_verified", "credit_card_verified", "avatar"};
    static final String[] CALL_TEXT = {"customer_name", "driver_id", "created_at", "start_address", "start_lat", "start_lng",
            "end_address", "end_lat", "end_lng", "polyline", "trip_polyline", "park_lat", "park_lng", "park_address", "driver_arrived"};
    static final String[] CALL_NUMBERS = {"help", "cost", "duration", "distance", "estimated_duration", "estimated_distance"};
    static final double SPEED = 30 / 3.6;        // m/s, for estimated durations and arrival times
    static final int BASE_FARE = 800, PER_KM = 300; // cost in hundredths (CHF)
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mPQqzUiCTGMahjVMHw1AAB63t0BySdljwAAAABJRU5ErkJggg==");

    private static ServerStandIn running;
    private static Runnable stopRunning;
    private final Map<String, JSONArray> tables = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Random random = new Random();
    private HttpServer http;
    private PusherStandIn pusher;

    /** Starts HTTP (8090) and Pusher (8091) with the seed loaded; returns the running one when already started. */
    public static synchronized ServerStandIn start() {
        // A Robolectric sandbox loads its own copy of this class: stop the copy that holds the ports first.
        Object previous = System.getProperties().get("serverstandin.stop");
        if (running != null && previous == stopRunning) return running;
        if (previous instanceof Runnable) ((Runnable) previous).run();
        ServerStandIn s = new ServerStandIn();
        s.reset();
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
            s.http.createContext("/", s::handle);
            s.http.start();
            s.pusher = new PusherStandIn(new InetSocketAddress("127.0.0.1", PUSHER_PORT));
            s.pusher.start();
        } catch (Exception e) {
            throw new IllegalStateException("server stand-in cannot start: " + e, e);
        }
        stopRunning = s::stop;
        System.getProperties().put("serverstandin.stop", stopRunning);
        return running = s;
    }

    private void stop() {
        http.stop(0);
        try { pusher.stop(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Server stand-in: http://127.0.0.1:" + HTTP_PORT + " (Basic driver-app:stand-in-secret)");
        System.out.println("Pusher stand-in: ws://127.0.0.1:" + PUSHER_PORT + "/app/{key}, channel \"events\"");
    }

    /** Reloads every table from the seed and forgets the SMS codes. */
    public synchronized void reset() {
        try {
            String seedFile = System.getProperty("serverstandin.seed", "stubs/server/seed.json");
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
            tables.clear();
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String name = it.next();
                tables.put(name, seed.getJSONArray(name));
            }
            for (JSONObject call : rows("customer_calls")) fillCall(call);
            smsCodes.clear();
        } catch (Exception e) {
            throw new IllegalStateException("seed not loaded: " + e, e);
        }
    }

    /** Live rows of a table (created empty when unknown). */
    public synchronized JSONArray table(String name) {
        JSONArray t = tables.get(name);
        if (t == null) tables.put(name, t = new JSONArray());
        return t;
    }

    /** Creates an open call (status "1") as the customer's app would, and publishes add-call. */
    public JSONObject createCall(JSONObject call) {
        try {
            JSONObject row;
            synchronized (this) {
                row = new JSONObject(call.toString()).put("id", nextId("customer_calls")).put("status", "1")
                        .put("created_at", now()).put("driver_id", "");
                JSONObject customer = find("users", "id", row.optString("customer_id"));
                if (customer != null) {
                    row.put("customer_id", Integer.parseInt(customer.getString("id")))
                            .put("customer_name", customer.getString("firstname") + " " + customer.getString("lastname"));
                }
                fillCall(row);
                table("customer_calls").put(row);
            }
            publish("add-call", new JSONObject().put("customer_call", row));
            return row;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized String lastSmsCode(String userId) {
        return smsCodes.get(userId);
    }

    /** Sends the event to every socket subscribed to "events". */
    public void publish(String event, JSONObject data) {
        if (pusher != null) pusher.publish("events", event, data);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        int code = 200;
        String type = "application/json";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            String text = read(ex.getRequestBody());
            if (path.startsWith("/images/")) {
                type = "image/png";
                out = PNG;
                if (!imageHeld(path)) {
                    code = 404;
                    type = "text/plain";
                    out = "no such picture".getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.equals("/password/reset")) {
                type = "text/html; charset=utf-8";
                out = resetPage(text).getBytes(StandardCharsets.UTF_8);
            } else if (!AUTH.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                out = new JSONObject().put("error", "unauthorized").toString().getBytes(StandardCharsets.UTF_8);
            } else {
                JSONObject reply = route(path, text.trim().isEmpty() ? new JSONObject() : new JSONObject(text));
                if (reply == null) {
                    code = 404;
                    reply = new JSONObject().put("count", "0").put("error", "no such endpoint: " + path);
                }
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            out = ("{\"count\":\"0\",\"error\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception ignored) {
            // client went away
        } finally {
            ex.close();
        }
    }

    private synchronized JSONObject route(String path, JSONObject b) throws Exception {
        String[] p = path.split("/");   // "", "api", resource, action, argument
        if (p.length < 3 || !p[1].equals("api")) return null;
        String act = p.length > 3 ? p[3] : "", arg = p.length > 4 ? p[4] : "";
        switch (p[2] + "/" + act) {
            case "users/auth": return auth(arg, b);
            case "users/status": return status(arg);
            case "users/register": return register(b);
            case "users/send_code": return sendCode(arg);
            case "users/verify": return verify(arg, b);
            case "customer_calls/search":
                return list("customer_calls", filter("customer_calls", b, "id", "status", "driver_id", "customer_id"));
            case "customer_calls/add":
                return new JSONObject().put("count", "1").put("customer_calls", new JSONArray().put(createCall(b)));
            case "customer_calls/edit": return editCall(arg, b);
            case "customer_locations/search": return list("customer_locations", filter("customer_locations", b, "customer_id"));
            case "customer_locations/edit": return editLocation(arg, b);
            case "customer_locations/delete": return count(remove("customer_locations", arg));
            case "estimations/": return new JSONObject().put("count", "1").put("estimations", estimate(
                    b.getDouble("start_lat"), b.getDouble("start_lng"), b.getDouble("end_lat"), b.getDouble("end_lng")));
            case "geofence/": return geofences();
            case "report/": return report(b);
            case "lockers/": return list("lockers", rows("lockers"));
            case "articles/": return list("articles", filter("articles", b, "category_id"));
            default: return p[2].equals("users") && p.length == 4 ? user(act) : null;
        }
    }

    // ---- users ----

    private JSONObject auth(String role, JSONObject b) throws JSONException {
        for (JSONObject u : rows("users")) {
            if (u.getString("email").equalsIgnoreCase(b.optString("email")) && u.getString("password").equals(b.optString("password"))
                    && u.getString("role").equals(role)) {
                return new JSONObject().put("count", "1").put("users", profile(u));
            }
        }
        // Wrong e-mail or password: no users object, which the app answers with its log-in failure alert
        return new JSONObject().put("count", "0");
    }

    private JSONObject user(String id) throws JSONException {
        JSONObject u = find("users", "id", id);
        return new JSONObject().put("count", u == null ? "0" : "1")
                .put("users", new JSONArray().put(u == null ? new JSONObject().put("id", "0") : profile(u)));
    }

    private JSONObject status(String driverId) throws JSONException {
        if (find("users", "id", driverId) == null) return new JSONObject().put("count", "0").put("response_value", "0");
        JSONObject open = null;
        for (JSONObject c : rows("customer_calls")) {
            if (c.getString("driver_id").equals(driverId) && c.getString("status").matches("[235]")) open = c;
        }
        JSONObject r = new JSONObject().put("count", "1");
        if (open == null) {
            return r.put("response_value", "21").put("response_value_sub", "0")
                    .put("response_open_call", "[]").put("response_open_call_customer", "[]");
        }
        JSONObject customer = find("users", "id", open.getString("customer_id"));
        return r.put("response_value", "22").put("response_value_sub", "22" + open.getString("status"))
                .put("response_open_call", new JSONArray().put(open).toString())
                .put("response_open_call_customer", new JSONArray().put(customer == null ? new JSONObject() : profile(customer)).toString());
    }

    private JSONObject register(JSONObject b) throws JSONException {
        String email = b.optString("email").trim();
        if (email.isEmpty() || b.optString("password").isEmpty() || findIgnoreCase("users", "email", email) != null) {
            return count(false);
        }
        JSONObject u = new JSONObject().put("id", nextId("users")).put("role", "2").put("password", b.getString("password"))
                .put("firstname", b.optString("firstname")).put("lastname", b.optString("lastname")).put("email", email)
                .put("mobile", b.optString("mobile")).put("stripe_customer_id", "").put("address", "").put("language", "en")
                .put("disabled", "0").put("mobile_verified", "0").put("credit_card_verified", "0").put("avatar", "");
        table("users").put(u);
        return new JSONObject().put("count", "1").put("users", profile(u));
    }

    private JSONObject sendCode(String id) throws JSONException {
        JSONObject u = find("users", "id", id);
        if (u == null) return count(false);
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(id, code);
        System.out.println("[server stand-in] SMS to " + u.getString("mobile") + ": your code is " + code);
        return count(true);
    }

    private JSONObject verify(String id, JSONObject b) throws JSONException {
        JSONObject u = find("users", "id", id);
        boolean right = u != null && smsCodes.containsKey(id) && smsCodes.get(id).equals(b.optString("code"));
        if (right) u.put("mobile_verified", "1");
        return count(right);
    }

    private static JSONObject profile(JSONObject u) throws JSONException {
        JSONObject p = new JSONObject();
        for (String f : PROFILE) p.put(f, u.optString(f));
        return p;
    }

    private synchronized String resetPage(String form) throws Exception {
        String email = "";
        for (String kv : form.split("&")) if (kv.startsWith("email=")) email = java.net.URLDecoder.decode(kv.substring(6), "UTF-8");
        String note = email.isEmpty() ? "" : "<p>" + (findIgnoreCase("users", "email", email) != null
                ? "A reset link was sent to that address." : "No account uses that address.") + "</p>";
        return "<html><body><h1>Reset password</h1>" + note + "<form method=\"post\"><input name=\"email\" type=\"email\">"
                + "<button>Send link</button></form></body></html>";
    }

    // ---- calls ----

    /** Applies what the body holds to the call and publishes the matching event. */
    private JSONObject editCall(String id, JSONObject b) throws JSONException {
        JSONObject c = find("customer_calls", "id", id);
        if (c == null) return count(false);
        String status = b.optString("status"), before = c.getString("status");
        String allowedBefore = status.isEmpty() ? before
                : status.equals("2") ? "1" : status.equals("3") ? "2" : status.equals("5") ? "3" : status.equals("4") ? "123" : status.equals("7") ? "5" : "";
        if (allowedBefore.isEmpty() || !allowedBefore.contains(before)) return count(false);   // e.g. accepted by another driver meanwhile
        JSONObject reply = null;
        if (b.has("trip_polyline_coords")) {
            List<double[]> path = decode(c.getString("trip_polyline"));
            JSONArray coords = b.getJSONArray("trip_polyline_coords");
            for (int i = 0; i < coords.length(); i++) {
                path.add(new double[]{coords.getJSONArray(i).getDouble(0), coords.getJSONArray(i).getDouble(1)});
            }
            c.put("trip_polyline", encode(path));
        }
        if (b.has("locations_with_source")) c.put("locations_with_source", b.getString("locations_with_source"));
        JSONObject driver = find("users", "id", status.equals("2") ? b.optString("driver_id") : c.getString("driver_id"));
        String name = null;
        switch (status) {
            case "2":
                if (driver == null) return count(false);
                c.put("status", "2").put("driver_id", driver.getString("id"))
                        .put("driver_lat", b.optString("driver_lat")).put("driver_lng", b.optString("driver_lng"));
                double metres = distance(b.optDouble("driver_lat", c.getDouble("start_lat")), b.optDouble("driver_lng", c.getDouble("start_lng")),
                        c.getDouble("start_lat"), c.getDouble("start_lng"));
                reply = new JSONObject(c.toString()).put("driver_name", driver.getString("firstname") + " " + driver.getString("lastname"))
                        .put("driver_mobile", driver.getString("mobile"))
                        .put("estimated_arrival", String.valueOf(Math.max(1, (int) Math.ceil(metres / SPEED / 60))));
                name = "remove-call";
                break;
            case "3": c.put("status", "3").put("driver_arrived", now()); name = "driver-arrived"; break;
            case "5": c.put("status", "5").put("started_at", now()); name = "trip-started"; break;
            case "4":
                c.put("status", "4");
                if (b.optBoolean("no_show")) c.put("no_show", "1");
                name = "remove-call";
                break;
            case "7":
                List<double[]> path = decode(c.getString("trip_polyline"));
                double metresDriven = 0;
                for (int i = 1; i < path.size(); i++) metresDriven += distance(path.get(i - 1)[0], path.get(i - 1)[1], path.get(i)[0], path.get(i)[1]);
                long seconds = c.optString("started_at").isEmpty() ? 0 : java.time.Duration.between(
                        LocalDateTime.parse(c.getString("started_at"), FORMAT), LocalDateTime.parse(now(), FORMAT)).getSeconds();
                c.put("status", "7").put("park_lat", b.optString("park_lat")).put("park_lng", b.optString("park_lng"))
                        .put("park_address", b.optString("park_address")).put("distance", String.valueOf(Math.round(metresDriven)))
                        .put("duration", String.valueOf(seconds))
                        .put("cost", String.valueOf(BASE_FARE + Math.round(metresDriven / 1000 * PER_KM)));
                name = "trip-ended";
                break;
            default:
        }
        if (name != null) {
            JSONObject data = new JSONObject().put("customer_call", new JSONObject(c.toString()));
            if (driver != null) {
                data.put("driver", new JSONObject().put("id", driver.getString("id")).put("firstname", driver.getString("firstname"))
                        .put("lastname", driver.getString("lastname")).put("mobile", driver.getString("mobile")));
            }
            publish(name, data);
        }
        return new JSONObject().put("count", "1").put("customer_calls", new JSONArray().put(reply != null ? reply : c));
    }

    /** Every call field present: text fields "" and numbers "0" when absent; estimates from the route when missing. */
    private void fillCall(JSONObject c) throws JSONException {
        for (String f : CALL_TEXT) if (!c.has(f)) c.put(f, "");
        for (String f : CALL_NUMBERS) if (!c.has(f)) c.put(f, "0");
        if (c.getString("polyline").isEmpty() && !c.getString("start_lat").isEmpty() && !c.getString("end_lat").isEmpty()) {
            JSONObject e = estimate(c.getDouble("start_lat"), c.getDouble("start_lng"), c.getDouble("end_lat"), c.getDouble("end_lng"));
            c.put("polyline", e.getString("polyline")).put("estimated_duration", e.getString("duration"))
                    .put("estimated_distance", e.getString("distance"));
        }
    }

    /** Straight-line route cut into 4 legs, its length in metres and duration in seconds at SPEED. */
    private static JSONObject estimate(double lat1, double lng1, double lat2, double lng2) throws JSONException {
        List<double[]> pts = new ArrayList<>();
        for (int i = 0; i <= 4; i++) pts.add(new double[]{lat1 + (lat2 - lat1) * i / 4, lng1 + (lng2 - lng1) * i / 4});
        double metres = distance(lat1, lng1, lat2, lng2);
        return new JSONObject().put("polyline", encode(pts)).put("distance", String.valueOf(Math.round(metres)))
                .put("duration", String.valueOf(Math.round(metres / SPEED)));
    }

    // ---- other tables ----

    private JSONObject editLocation(String id, JSONObject b) throws JSONException {
        JSONObject l = find("customer_locations", "id", id);
        if (l == null) return count(false);
        for (String f : new String[]{"label", "lat", "lng"}) if (b.has(f)) l.put(f, b.getString(f));
        return count(true);
    }

    private JSONObject geofences() throws JSONException {
        List<JSONObject> points = rows("geofences");
        points.sort((x, y) -> x.optString("station_id").compareTo(y.optString("station_id")));   // stable: keeps point order
        JSONArray out = new JSONArray();
        for (JSONObject g : points) {
            out.put(new JSONObject().put("station_id", g.getString("station_id")).put("lat", g.getString("lat")).put("lng", g.getString("lng")));
        }
        return new JSONObject().put("count", String.valueOf(out.length())).put("geofences", out);
    }

    private JSONObject report(JSONObject b) throws JSONException {
        if (b.optString("message").trim().isEmpty()) return count(false);
        table("reports").put(new JSONObject().put("id", nextId("reports")).put("customer_id", b.optString("customer_id"))
                .put("email", b.optString("email")).put("message", b.getString("message")).put("created_at", now()));
        return count(true);
    }

    // ---- generic table helpers ----

    private List<JSONObject> rows(String name) {
        JSONArray t = table(name);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < t.length(); i++) out.add(t.optJSONObject(i));
        return out;
    }

    /** Whether a stored row names the picture: a user's avatar or an article's image. */
    private synchronized boolean imageHeld(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.isEmpty()) return false;
        if (path.equals("/images/users/" + name)) return find("users", "avatar", name) != null;
        return path.equals("/images/articles/" + name) && find("articles", "image", name) != null;
    }

    private JSONObject find(String name, String key, String value) {
        for (JSONObject r : rows(name)) if (r.optString(key).equals(value)) return r;
        return null;
    }

    private JSONObject findIgnoreCase(String name, String key, String value) {
        for (JSONObject r : rows(name)) if (r.optString(key).equalsIgnoreCase(value)) return r;
        return null;
    }

    /** Rows whose given keys equal the body's values, for the keys the body holds. */
    private List<JSONObject> filter(String name, JSONObject body, String... keys) {
        List<JSONObject> out = new ArrayList<>();
        rowLoop:
        for (JSONObject r : rows(name)) {
            for (String k : keys) if (body.has(k) && !r.optString(k).equals(body.optString(k))) continue rowLoop;
            out.add(r);
        }
        return out;
    }

    private static JSONObject list(String name, List<JSONObject> rows) throws JSONException {
        return new JSONObject().put("count", String.valueOf(rows.size())).put(name, new JSONArray(rows));
    }

    private boolean remove(String name, String id) {
        JSONArray t = table(name);
        for (int i = 0; i < t.length(); i++) {
            if (t.optJSONObject(i).optString("id").equals(id)) { t.remove(i); return true; }
        }
        return false;
    }

    private String nextId(String name) {
        int max = 0;
        for (JSONObject r : rows(name)) max = Math.max(max, r.optInt("id"));
        return String.valueOf(max + 1);
    }

    private static JSONObject count(boolean done) throws JSONException {
        return new JSONObject().put("count", done ? "1" : "0");
    }

    // ---- time, geometry, polyline ----

    static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Now as Europe/Zurich wall-clock text, the way the server writes times. */
    static String now() {
        return LocalDateTime.now(ZoneId.of("Europe/Zurich")).format(FORMAT);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Google's encoded polyline algorithm (1e5 precision, zig-zag, 5-bit chunks + 63). */
    static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static List<double[]> decode(String s) {
        List<double[]> out = new ArrayList<>();
        long lat = 0, lng = 0;
        int i = 0;
        while (i < s.length()) {
            long[] d = new long[2];
            for (int k = 0; k < 2; k++) {
                long result = 0;
                int shift = 0, b;
                do {
                    b = s.charAt(i++) - 63;
                    result |= (long) (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                d[k] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            lat += d[0];
            lng += d[1];
            out.add(new double[]{lat / 1e5, lng / 1e5});
        }
        return out;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }
}
