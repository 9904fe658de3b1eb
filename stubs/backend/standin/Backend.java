/*
 * Serves every request through handle, which reads the body, takes this object's lock, runs
 * Services.refresh and then route, and turns any exception into a JSON ERROR status. A byte[]
 * result goes out as PNG or JPEG, and a null result as a 404 with no body. route matches path
 * prefixes first (photos, logos, routing, autocomplete), then the last path segment. A secure call
 * passes only when its token header equals a hash that userAuth recorded in secure for that
 * userId: the SHA-1 of the timestamp, the device's public key and the issued token. The old scheme
 * keeps its hashes in direct. start must run from the project root, because the seed path is
 * relative.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A stand-in for the charge-point operator's backend, for the tests and the README's start
 * command. The real backend commands charge points and is not rebuilt: this one listens on
 * 127.0.0.1 on a free port, keeps in memory what the app sends (starting from seed.json beside
 * this file) and answers the app's own protocol from that state: the userAuth/secureAuth
 * handshake and the services behind it (Services), the station lists, the old token calls, the
 * media paths, a routing batch and place suggestions. Every JSON answer is HTTP 200, errors
 * included.
 */
public final class Backend {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String HOST_KEYS = "hostAPIgetUserToken hostAPIgetUserData hostAPIsaveSettings"
            + " hostAPIsavePushNotificationToken hostAPIsaveBillingDetails hostAPIupdateUserLocation hostAPIlogin"
            + " hostAPIstatusVerifyEmail hostAPIgetUserChargeHistory hostAPIgetUserBillingDetails hostAPIgetBraintreeToken"
            + " hostAPIgetBookingStartDate hostAPIgetBookingPlans hostAPIcreatePlanToRecharge hostAPIremoteStop"
            + " hostAPIstopSession hostAPIchargeNowStatus hostAPIgetMyStation hostAPIaddCredit hostAPIaddReview"
            + " hostAPIaddStation hostAPIaddPhoto hostAPIupdateStation hostAPIupdateStationsFavorite hostAPImultimedia"
            + " hostAPIgetStations hostAPIgetStation hostAPIgetFullStations hostTermsInfoHelp hostTermsFull"
            + " hostTermsFullMin hostAPItermsAccepted";
    /** Fields every station and connector carries; the seed and addStation leave out the defaults. */
    static final String STATION = "{name:'',address:'',city:'',country:'IT',provider:'',provider_logo:'',"
            + "nextchargeNetwork:0,hours:'',price:'',phone:'',description:'',email:'',website:'',access_station:'public',"
            + "evType:'car',features:[],facilities:[],priceRateMin:0,priceRateMax:0,reviews:[],photos:[],relatedFacilityLinks:'',connectors:[]}";
    static final String CONNECTOR = "{idConnector:'',physicalReference:'',connectorName:'',status:'unknown',powerMax:0,"
            + "current:'AC',standard:'type_2',tariffConditionsChanged:false,paymentMethodChargeNow:'',paymentMethodReservation:''}";

    final JSONObject d;
    /** userId -> the secureAuth token headers issued to it, and the old-scheme token hashes. */
    final Map<String, Set<String>> secure = new HashMap<>(), direct = new HashMap<>();
    /** "stationId/file" -> JPEG bytes received by addPhoto or addStation. */
    final Map<String, byte[]> media = new HashMap<>();
    final SecureRandom rnd = new SecureRandom();
    private final Services services;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "backend-standin");
        t.setDaemon(true);
        return t;
    });

    private Backend(JSONObject seed) throws IOException, JSONException {
        d = seed;
        services = new Services(this);
        for (JSONObject st : objs(d.getJSONArray("stations"))) fillStation(st);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Loads stubs/backend/standin/seed.json (relative to the working directory) and starts on a free port. */
    public static Backend start() {
        try {
            return new Backend(new JSONObject(Files.readString(Path.of("stubs/backend/standin/seed.json"))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The hosts object for HostEndpointsFunction: every URL it knows points at this stand-in. */
    public JSONObject hosts() {
        JSONObject h = new JSONObject();
        try {
            for (String k : HOST_KEYS.split(" ")) h.put(k, base());
            h.put("hostAPIAndroidTomTom", base() + "/routing/1/batch/json?key=standin");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return h;
    }

    /**
     * The live in-memory state: stations, users (by account id; the seed's driver is U1), devices
     * (userId -> account), sessions, transactions, coupons, cardOrders. Requests lock this Backend
     * while they change it.
     */
    public JSONObject data() {
        return d;
    }

    private void handle(HttpExchange x) {
        try {
            byte[] body = x.getRequestBody().readAllBytes(), out;
            Object r;
            try {
                synchronized (this) {
                    services.refresh();
                    r = route(x, body);
                }
            } catch (Exception e) {
                r = obj("status", "ERROR", "message", String.valueOf(e));
            }
            String type = "application/json; charset=utf-8";
            if (r instanceof byte[]) {
                out = (byte[]) r;
                type = out.length > 1 && out[1] == 'P' ? "image/png" : "image/jpeg";
            } else {
                out = r == null ? new byte[0] : r.toString().getBytes(UTF_8);
            }
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(r == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            x.getResponseBody().write(out);
        } catch (Exception ignored) {
        } finally {
            x.close();
        }
    }

    private Object route(HttpExchange x, byte[] body) throws Exception {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        if (path.startsWith("/station-photos/")) return photo(path.substring(16));
        if (path.startsWith("/station-info/providers-logos/")) {
            for (JSONObject st : objs(d.getJSONArray("stations")))
                if (path.endsWith("/" + st.optString("provider_logo"))) return png();
            return null;
        }
        if (path.startsWith("/routing/")) return routing(new JSONObject(new String(body, UTF_8)));
        if (path.endsWith("/place/autocomplete/json")) return places(q.getOrDefault("input", "").toLowerCase());
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "userAuth": return userAuth(form(new String(body, UTF_8)));
            case "secureAuth": return secureAuth(x.getRequestHeaders(), body);
            case "getstations": return stations(q, true);
            case "getfullstations": return stations(q, false);
            case "getstation": return services.call("getStation", q.get("userId"), q, null);
            case "getUserToken": return userToken(q);
            case "getUserChargeHistory": return tokenOk(q) ? services.chargeHistory(q.get("userId")) : obj("status", "UNAUTHORIZED");
            case "userTransactions": {
                Map<String, String> p = form(new String(body, UTF_8));
                return tokenOk(p) ? services.call("userTransactions", p.get("userId"), p, null) : obj("status", "UNAUTHORIZED");
            }
            default: return obj("status", "NOT FOUND");
        }
    }

    /** First step of every secure call: issues a token for this device (a new device for "generate"). */
    private JSONObject userAuth(Map<String, String> p) throws JSONException {
        String uid = p.getOrDefault("userId", "");
        boolean generate = uid.isEmpty() || uid.equals("generate");
        if (generate) uid = "D" + hex(6);
        JSONObject dev = device(uid);
        for (String k : new String[]{"deviceModel", "osType", "osVersion", "appVersion", "lang"})
            if (p.containsKey(k)) dev.put(k, p.get(k));
        String token = hex(16), ts = String.valueOf(System.currentTimeMillis() / 1000);
        secure.computeIfAbsent(uid, k -> new HashSet<>()).add(sha1(ts + dev.getString("publicKey") + token));
        return obj("token", token, "timestamp", ts, "publicKey", dev.getString("publicKey"), "userId", generate ? uid : null);
    }

    /** A known device, or a new one with its own anonymous account (status LOGOUT). */
    JSONObject device(String uid) throws JSONException {
        JSONObject devs = d.getJSONObject("devices"), dev = devs.optJSONObject(uid);
        if (dev == null) {
            devs.put(uid, dev = obj("account", uid, "publicKey", hex(16)));
            d.getJSONObject("users").put(uid, obj("id", uid, "status", "LOGOUT", "nickname", "", "email", "", "type", "private",
                    "walletCredit", 0, "walletCurrency", "EUR", "walletDateTimeExpire", "", "rfidCard", 0,
                    "settings", new JSONObject(), "favorites", new JSONArray()));
        }
        return dev;
    }

    private JSONObject secureAuth(Headers h, byte[] body) throws Exception {
        String uid = dec(h.getFirst("userId")), api = dec(h.getFirst("service-api")), token = dec(h.getFirst("token"));
        if (!secure.getOrDefault(uid, Set.of()).contains(token)) return obj("status", "UNAUTHORIZED");
        Map<String, String> p = new HashMap<>();
        byte[] file = null;
        String ct = h.getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart")) {
            // The file part, then the text fields with unquoted names; as a web server does, the
            // close marker ends the body, and parts after it are not read.
            Pattern name = Pattern.compile("[;\\s]name=\"?([^\";\\r\\n]+)");
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--*****"))) {
                if (part.startsWith("--")) break;
                int at = part.indexOf("\r\n\r\n");
                Matcher m = name.matcher(at < 0 ? "" : part.substring(0, at));
                if (!m.find()) continue;
                String v = part.substring(at + 4);
                if (v.endsWith("\r\n")) v = v.substring(0, v.length() - 2);
                if (m.group(1).equals("file")) file = v.getBytes(ISO_8859_1);
                else p.put(m.group(1), v);
            }
        } else {
            p = form(new String(body, UTF_8));
        }
        return services.call(Services.API.get(api), uid, p, file);
    }

    /** The old token scheme (ListCharges, ListChargesNew): token = Sha1(timestamp + privateKey + token). */
    private JSONObject userToken(Map<String, String> q) throws JSONException {
        String uid = q.getOrDefault("userId", ""), token = hex(16), ts = String.valueOf(System.currentTimeMillis() / 1000);
        if (!d.getJSONObject("devices").has(uid)) return obj("status", "NOT FOUND");
        direct.computeIfAbsent(uid, k -> new HashSet<>()).add(sha1(ts + d.getString("privateKey") + token));
        return obj("token", token, "timestamp", ts);
    }

    private boolean tokenOk(Map<String, String> p) {
        return direct.getOrDefault(p.get("userId"), Set.of()).contains(p.get("token"));
    }

    private JSONObject stations(Map<String, String> q, boolean filter) throws JSONException {
        double lat = num(q.get("lat"), Double.NaN), lng = num(q.get("lng"), Double.NaN), radius = num(q.get("radius"), 50) * 1000;
        String uid = q.get("userId");
        List<JSONObject> found = new ArrayList<>();
        Map<JSONObject, Double> dist = new HashMap<>();
        for (JSONObject st : objs(d.getJSONArray("stations"))) {
            double m = Double.isNaN(lat) || Double.isNaN(lng) ? 0 : meters(lat, lng, st.getDouble("lat"), st.getDouble("lng"));
            if (m > radius || filter && !passes(st, q)) continue;
            JSONObject v = services.view(st, uid);
            dist.put(v, m);
            found.add(v);
        }
        found.sort((a, b) -> Double.compare(dist.get(a), dist.get(b)));
        return obj("status", "OK", "stations", new JSONArray(found));
    }

    private boolean passes(JSONObject st, Map<String, String> q) throws JSONException {
        Set<String> price = csv(q.get("price")), status = csv(q.get("status")), access = csv(q.get("access")),
                ev = csv(q.get("evType")), plugs = csv(q.get("connectors"));
        if (price != null) {
            boolean any = false;
            for (int i = st.getInt("priceRateMin"); i <= st.getInt("priceRateMax"); i++) any |= price.contains(String.valueOf(i));
            if (!any) return false;
        }
        String word = Services.stationStatus(st);
        if (status != null && !status.contains(word.matches("unknown|unavailable|reserved") ? "operational" : word)) return false;
        if (access != null && !access.contains(st.getString("access_station"))) return false;
        if (ev != null && java.util.Collections.disjoint(ev, csv(st.getString("evType")))) return false;
        String provider = q.getOrDefault("provider", "").toLowerCase();
        if (!st.getString("provider").toLowerCase().contains(provider)) return false;
        double power = num(q.get("power"), 0);
        boolean plugOk = plugs == null, powerOk = power <= 0;
        for (JSONObject c : objs(st.getJSONArray("connectors"))) {
            plugOk |= plugs != null && plugs.contains(c.getString("standard"));
            powerOk |= c.getDouble("powerMax") >= power;
        }
        if (!plugOk || !powerOk) return false;
        if ("1".equals(q.get("smartphone")) && !has(st.getJSONArray("features"), "chargeNow")) return false;
        for (String f : new String[]{"highway", "hotels", "restaurants"})
            if ("1".equals(q.get(f)) && !has(st.getJSONArray("facilities"), f)) return false;
        return true;
    }

    private Object photo(String path) throws Exception {
        if (media.containsKey(path)) return media.get(path);
        JSONObject st = services.station(path.substring(0, Math.max(0, path.indexOf('/'))));
        if (st != null)
            for (JSONObject ph : objs(st.getJSONArray("photos")))
                if (path.endsWith("/" + ph.getString("filename"))) return png();
        return null;
    }

    /** A TomTom-style routing batch: great-circle length and a plain 50 km/h average speed. */
    private JSONObject routing(JSONObject batch) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject it : objs(batch.optJSONArray("batchItems"))) {
            Matcher m = Pattern.compile("calculateRoute/([^/]+)/json").matcher(it.optString("query"));
            try {
                if (!m.find()) throw new IllegalArgumentException();
                String[] pts = URLDecoder.decode(m.group(1), UTF_8).split(":");
                if (pts.length < 2) throw new IllegalArgumentException();
                double len = 0;
                for (int i = 1; i < pts.length; i++) {
                    String[] a = pts[i - 1].split(","), b = pts[i].split(",");
                    len += meters(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(b[0]), Double.parseDouble(b[1]));
                }
                JSONObject summary = obj("lengthInMeters", Math.round(len), "travelTimeInSeconds", Math.round(len / (50 / 3.6)));
                items.put(obj("statusCode", 200, "response", obj("routes", new JSONArray().put(obj("summary", summary)))));
            } catch (RuntimeException e) {
                items.put(obj("statusCode", 400, "response", obj("error", obj("description", "Invalid query"))));
            }
        }
        return obj("batchItems", items);
    }

    /** Place suggestions for the typed text: the stations' addresses and cities that contain it. */
    private JSONObject places(String input) throws JSONException {
        Set<String> found = new java.util.LinkedHashSet<>();
        for (JSONObject st : objs(d.getJSONArray("stations")))
            for (String p : new String[]{st.getString("address") + ", " + st.getString("city"), st.getString("city")})
                if (!input.isEmpty() && p.toLowerCase().contains(input)) found.add(p);
        JSONArray out = new JSONArray();
        for (String p : found) out.put(obj("description", p));
        return obj("status", "OK", "predictions", out);
    }

    void fillStation(JSONObject st) throws JSONException {
        fill(st, new JSONObject(STATION));
        for (JSONObject c : objs(st.getJSONArray("connectors"))) {
            fill(c, new JSONObject(CONNECTOR));
            if (!c.has("latitude")) c.put("latitude", st.getDouble("lat")).put("longitude", st.getDouble("lng"));
        }
    }

    private static void fill(JSONObject o, JSONObject defaults) throws JSONException {
        for (String k : names(defaults))
            if (!o.has(k)) o.put(k, defaults.get(k));
    }

    // --- small helpers, shared with Services ---

    static List<String> names(JSONObject o) {
        List<String> l = new ArrayList<>();
        o.keys().forEachRemaining(l::add);
        return l;
    }

    static List<Object> list(JSONArray a) {
        List<Object> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.opt(i));
        return l;
    }

    static List<JSONObject> objs(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (Object o : list(a)) l.add((JSONObject) o);
        return l;
    }

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static boolean has(JSONArray a, String v) {
        return list(a).contains(v);
    }

    static Set<String> csv(String s) {
        if (s == null) return null;
        Set<String> r = new HashSet<>();
        for (String v : s.split(",")) if (!v.trim().isEmpty()) r.add(v.trim());
        return r;
    }

    static double num(String s, double fallback) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static double r2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double p = Math.toRadians(lat2 - lat1), l = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(p / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(l / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Lowercase hex SHA-1 of the UTF-8 bytes, as the app's Sha1.getHash. */
    static String sha1(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String dec(String s) {
        return s == null ? "" : URLDecoder.decode(s, UTF_8);
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null)
            for (String kv : s.split("&")) {
                int eq = kv.indexOf('=');
                if (!kv.isEmpty()) m.put(dec(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : dec(kv.substring(eq + 1)));
            }
        return m;
    }

    /** A small grey checkered PNG, made here, for photos without bytes and provider logos. */
    static byte[] png() throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (int y = 0; y < 64; y++) {
            raw.write(0);
            for (int x = 0; x < 64; x++) raw.write((x / 8 + y / 8) % 2 == 0 ? 0xC8 : 0xA0);
        }
        try (DeflaterOutputStream dz = new DeflaterOutputStream(z)) {
            raw.writeTo(dz);
        }
        DataOutputStream o = new DataOutputStream(out);
        o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(64).putInt(64).put((byte) 8).array());
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }
}
