/*
 * Answers the app's backend requests from in-memory JSON. call resolves the device uid to an
 * account through the devices and users maps, then picks a handler by service name; an unknown
 * device gets NOT ACCEPTABLE on anything but getStation. The handlers read and edit the Backend's
 * shared state (users, stations, sessions, transactions, coupons and the nextId counters) in
 * place, so changes carry over between calls. A charging session moves from reserved or starting
 * through charging to finished, and then to completed, cancelled or expired. refresh moves
 * sessions by the clock, and getSessions advances each of the user's live sessions by one
 * 300-second step per poll. complete runs from stopSession or when a startToStop slot ends; it
 * settles wallet or coupon credit and appends a transaction.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.Backend.TIME;
import static standin.Backend.has;
import static standin.Backend.list;
import static standin.Backend.objs;
import static standin.Backend.names;
import static standin.Backend.now;
import static standin.Backend.num;
import static standin.Backend.obj;
import static standin.Backend.r2;

/**
 * The services behind secureAuth (dispatched on the service-api header), each working on the
 * Backend's state, and the charging sessions, which move on one step per getSessions poll as a
 * charge point would report them.
 */
final class Services {
    static final Map<String, String> API = new HashMap<>();

    static {
        String[] a = ("60c553d0-efcf-11e8-954c-0050568c739e getSessions 7b72c427-f3f6-11e8-954c-0050568c739e getNewChargeSession"
                + " 5deab01e-f6e3-11e8-954c-0050568c739e stopSession 72ce829e-16cc-11ec-8878-0050568c739e getPaymentGateway"
                + " c8d62a90-f726-11e8-954c-0050568c739e getBraintreeToken 9b6d4805-f8e6-11ea-8db4-0050568c739e userTransactions"
                + " 0aff04dc-aed3-11e9-804c-0050568c739e addCredit 40087432-39c0-11ed-94eb-0050568c739e getUserBillingAutocomplete"
                + " 51617362-b9ce-11ea-9d7c-0050568c739e cardShippingOptions 8a96e986-b21a-11e9-804c-0050568c739e saveSettings"
                + " c6b8fec3-b794-11e9-804c-0050568c739e addStation 69c6515a-b92f-11e9-804c-0050568c739e updateStation"
                + " b14c8571-b917-11e9-804c-0050568c739e addReview d13ccb74-b926-11e9-804c-0050568c739e addPhoto"
                + " c071d841-29bd-11eb-88e2-0050568c739e getUserData 533f21e9-b9fa-11e9-804c-0050568c739e updateStationFavorite"
                + " d843c3b8-2a71-11eb-88e2-0050568c739e postCredentials 2144dba3-2a72-11eb-88e2-0050568c739e getInvoiceInfo"
                + " 2fca0fe6-2a72-11eb-88e2-0050568c739e saveInvoiceInfo bea34dde-2a72-11eb-88e2-0050568c739e getListReservationsStartToStop"
                + " 660cea18-2e75-11eb-88e2-0050568c739e getStation fd6d06d8-2a72-11eb-88e2-0050568c739e savePushNotificationToken").split(" ");
        for (int i = 0; i < a.length; i += 2) API.put(a[i], a[i + 1]);
    }

    /** Seconds of charge one poll stands for. */
    private static final int STEP = 300;
    private static final String LIVE = "starting|started|charging|finished";
    private final Backend b;
    private final JSONObject d;

    Services(Backend b) {
        this.b = b;
        this.d = b.d;
    }

    JSONObject call(String name, String uid, Map<String, String> p, byte[] file) throws Exception {
        JSONObject u = known(uid);
        if (name == null || u == null && !name.equals("getStation")) return obj("status", "NOT ACCEPTABLE");
        switch (name) {
            case "getUserData": return getUserData(u);
            case "postCredentials": return postCredentials(uid, u, p);
            case "saveSettings":
                try {
                    u.put("settings", new JSONObject(p.getOrDefault("settings", "")));
                } catch (JSONException e) {
                    return obj("status", "NOT ACCEPTABLE");
                }
                return obj("status", "OK");
            case "updateStationFavorite": return favorite(u, station(p.get("idStation")));
            case "addReview": return addReview(u, station(p.get("idStation")), p);
            case "addPhoto": return addPhoto(station(p.get("idStation")), file);
            case "addStation": return addStation(u, p, file);
            case "updateStation": {
                JSONObject st = station(p.get("idStation"));
                if (st == null) return obj("status_station", "NOT FOUND");
                apply(st, p);
                return obj("status_station", "SET", "stationId", st.getString("stationId"));
            }
            case "getStation": {
                String e = p.getOrDefault("evseid", "");
                for (JSONObject st : objs(d.getJSONArray("stations")))
                    for (JSONObject c : objs(st.getJSONArray("connectors")))
                        if (!e.isEmpty() && (e.equals(c.getString("idConnector")) || e.equals(st.getString("chargeBoxIdentity"))))
                            return obj("status", "OK", "station", view(st, uid));
                return obj("status", "NOT FOUND");
            }
            case "getNewChargeSession": return newSession(u, p);
            case "getSessions": return getSessions(u, p.get("idSession"));
            case "stopSession": return stopSession(u, p.get("idSession"));
            case "getListReservationsStartToStop": return slots(u, p);
            case "getPaymentGateway":
                return num(p.getOrDefault("amount", "0"), -1) < 0 ? obj("status", "NOT ACCEPTABLE")
                        : obj("status", "OK", "paymentGateway", d.getString("paymentGateway"));
            case "getBraintreeToken": return obj("status", "OK", "client_token", "standin_" + b.hex(16));
            case "addCredit": return addCredit(u, p);
            case "userTransactions": return transactions(u, p);
            case "cardShippingOptions":
                for (String k : new String[]{"name", "surname", "address", "postCode", "city"})
                    if (p.getOrDefault(k, "").trim().isEmpty()) return obj("status", "NOT ACCEPTABLE");
                u.put("shippingAddress", new JSONObject(p));
                return obj("status", "OK", "data", new JSONArray(d.getJSONArray("shippingOptions").toString()));
            case "savePushNotificationToken":
                u.put("pushNotificationToken", p.getOrDefault("token", ""));
                return obj("status", "OK");
            case "getInvoiceInfo": return obj("status", "OK", "data", invoice(u));
            case "saveInvoiceInfo": {
                JSONObject inv = invoice(u);
                for (String k : names(inv)) if (p.containsKey(k)) inv.put(k, p.get(k).trim());
                inv.put("billingInvoice", "1".equals(p.get("billingInvoice")));
                u.put("invoice", inv);
                return obj("status", "OK", "data", inv);
            }
            case "getUserBillingAutocomplete": {
                String vat = p.getOrDefault("vatNumber", "").trim();
                JSONObject found = d.getJSONObject("companies").optJSONObject(vat);
                for (String id : names(d.getJSONObject("users"))) {
                    JSONObject inv = d.getJSONObject("users").getJSONObject(id).optJSONObject("invoice");
                    if (found == null && inv != null && !vat.isEmpty() && vat.equals(inv.optString("vatNumber"))) found = inv;
                }
                return found == null ? obj("status", "NOT FOUND") : obj("status", "OK", "data", found);
            }
            default: return obj("status", "NOT ACCEPTABLE");
        }
    }

    // --- users ---

    /** The account a device is logged into, or null for an unknown device. */
    JSONObject known(String uid) throws JSONException {
        JSONObject dev = uid == null ? null : d.getJSONObject("devices").optJSONObject(uid);
        return dev == null ? null : d.getJSONObject("users").optJSONObject(dev.getString("account"));
    }

    private JSONObject getUserData(JSONObject u) throws JSONException {
        JSONObject data = obj("nickname", u.getString("nickname"), "email", u.getString("email"), "type", u.getString("type"),
                "walletCredit", money(u.getDouble("walletCredit")), "walletCurrency", u.getString("walletCurrency"),
                "walletDateTimeExpire", u.getString("walletDateTimeExpire"), "rfidCard", u.getInt("rfidCard"),
                "settings", u.getJSONObject("settings"), "activityBooked", count(u, "reserved") > 0 ? 1 : 0);
        return obj("status", "OK", "user", obj("status", u.getString("status"), "data", data),
                "services", new JSONObject(d.getJSONObject("services").toString()), "hosts", b.hosts());
    }

    private JSONObject postCredentials(String uid, JSONObject u, Map<String, String> p) throws JSONException {
        String type = p.getOrDefault("type", ""), nick = p.getOrDefault("nickname", "").trim(), email = p.getOrDefault("email", "").trim();
        JSONObject users = d.getJSONObject("users");
        if (type.equals("login")) {
            for (String id : names(users))
                if (!email.isEmpty() && email.equalsIgnoreCase(users.getJSONObject(id).getString("email"))) {
                    d.getJSONObject("devices").getJSONObject(uid).put("account", id);
                    users.getJSONObject(id).put("status", "LOGGED");
                    return obj("status", "OK");
                }
            return obj("status", "USER NOT REGISTERED");
        }
        if (!type.matches("signup|edit") || email.isEmpty()) return obj("status", "NOT ACCEPTABLE");
        for (String id : names(users)) {
            JSONObject o = users.getJSONObject(id);
            if (o == u) continue;
            if (!nick.isEmpty() && nick.equalsIgnoreCase(o.getString("nickname"))) return obj("status", "NICKNAME ALREADY IN");
            if (email.equalsIgnoreCase(o.getString("email"))) return obj("status", "EMAIL ALREADY IN");
        }
        boolean verify = !email.equalsIgnoreCase(u.getString("email")) || !u.getString("status").equals("LOGGED");
        if (!nick.isEmpty()) u.put("nickname", nick);
        u.put("email", email).put("language", p.getOrDefault("language", ""));
        if (!verify) return obj("status", "OK");
        u.put("status", "UNVERIFIED");
        return obj("status", "OK", "action", "VERIFY EMAIL");
    }

    private JSONObject invoice(JSONObject u) throws JSONException {
        JSONObject inv = u.optJSONObject("invoice");
        return inv != null ? inv : obj("vatNumber", "", "taxCode", "", "nameOrCompany", "", "surname", "", "address", "",
                "city", "", "postCode", "", "email", u.getString("email"), "sdiCodiceDestinatario", "", "country", "IT",
                "billingInvoice", false);
    }

    /** A wallet top-up, and with shippingMethod an RFID card order; paid only with a gateway nonce. */
    private JSONObject addCredit(JSONObject u, Map<String, String> p) throws JSONException {
        double credit = num(p.get("credit"), -1), ship = 0;
        String method = p.get("shippingMethod"), gateway = p.getOrDefault("paymentGateway", "");
        if (credit < 0) return obj("status", "NG");
        if (method != null) {
            JSONObject opt = null;
            for (JSONObject o : objs(d.getJSONArray("shippingOptions"))) if (o.getString("type").equals(method)) opt = o;
            if (opt == null) return obj("status", "NG");
            ship = credit >= opt.optDouble("minWalletCreditFree", Double.MAX_VALUE) ? 0 : opt.getDouble("cost");
        }
        if ("1".equals(p.get("rfidCard")) && credit <= 0) return obj("status", "NG", "statusPayment", "noCredit");
        if (credit + ship > 0 && p.getOrDefault("idPaymentGateway", "").isEmpty()) return obj("status", "NG");
        if (!verified(credit + ship, p)) return obj("status", "NG", "statusPayment", "3DSRequired");
        u.put("walletCredit", r2(u.getDouble("walletCredit") + credit));
        if (credit > 0) u.put("walletDateTimeExpire", LocalDateTime.now().plusYears(1).format(TIME));
        if (method != null) {
            u.put("rfidCard", 0);
            d.getJSONArray("cardOrders").put(obj("userId", u.getString("id"), "shippingMethod", method,
                    "address", u.optJSONObject("shippingAddress"), "dateTime", now()));
        }
        if (credit + ship > 0) {
            JSONObject t = transaction(u, "chargeWallet", gateway.matches("braintree|stripe") ? "creditCard" : gateway,
                    u.getString("walletCurrency"), r2(credit + ship));
            t.put("totalShippingCost", ship);
        }
        return obj("status", "OK", "data", obj("walletCredit", money(u.getDouble("walletCredit")),
                "walletDateTimeExpire", u.getString("walletDateTimeExpire")));
    }

    /** A card payment above the seed's threeDSecureAbove needs a card verified with 3-D Secure. */
    private boolean verified(double amount, Map<String, String> p) {
        return amount <= d.optDouble("threeDSecureAbove", Double.MAX_VALUE) || p.getOrDefault("idPaymentGateway", "").startsWith("tokencc_3ds_");
    }

    JSONObject transactions(JSONObject u, Map<String, String> p) throws JSONException {
        int limit = (int) num(p.get("limit"), 25), offset = (int) num(p.get("offset"), 0);
        boolean refused = "paymentGatewayRefused".equals(p.get("status"));
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject t : objs(d.getJSONArray("transactions")))
            if (t.getString("userId").equals(u.getString("id")) && (!refused || t.getString("status").equals("refused"))) mine.add(t);
        Collections.reverse(mine);
        JSONArray page = new JSONArray(mine.subList(Math.min(Math.max(offset, 0), mine.size()), Math.min(Math.max(offset, 0) + Math.max(limit, 0), mine.size())));
        return obj("status", "OK", "total", mine.size(), "data", page);
    }

    /** getUserChargeHistory (ListCharges): the user's finished charges. */
    JSONObject chargeHistory(String uid) throws JSONException {
        JSONObject u = known(uid);
        JSONArray out = new JSONArray();
        for (JSONObject t : objs(d.getJSONArray("transactions")))
            if (t.has("idSession") && t.getString("userId").equals(u.getString("id")))
                out.put(obj("idChargePlan", t.getString("idSession"), "idStation", t.getJSONObject("station").getString("stationId"),
                        "connectorId", t.getString("idConnector"), "timeOfCharge", t.getInt("totalTime") / 60,
                        "totalWatt", Math.round(t.getDouble("totalEnergy") * 1000), "totalCost", t.getDouble("totalCost"),
                        "currency", t.getString("currency"), "timeStampStart", t.getString("dateTimeStartLocal")));
        return obj("status", "OK", "data", out);
    }

    private JSONObject transaction(JSONObject u, String service, String method, String currency, double cost) throws JSONException {
        JSONObject t = obj("idPayTransaction", next("transaction"), "userId", u.getString("id"), "status", "paid",
                "service", service, "paymentMethod", method, "currency", currency, "totalEnergy", 0, "totalTime", 0,
                "totalParking", 0, "totalCost", cost, "totalParkingCost", 0, "totalShippingCost", 0, "linkPDF", "",
                "dateTimeStartLocal", now(), "dateTimeUTC", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        d.getJSONArray("transactions").put(t);
        return t;
    }

    // --- stations ---

    JSONObject station(String id) throws JSONException {
        for (JSONObject st : objs(d.getJSONArray("stations"))) if (st.getString("stationId").equals(id)) return st;
        return null;
    }

    /** {station, connector} for a uidConnector, or null. */
    private JSONObject[] connector(long uid) throws JSONException {
        for (JSONObject st : objs(d.getJSONArray("stations")))
            for (JSONObject c : objs(st.getJSONArray("connectors")))
                if (c.optLong("uidConnector") == uid) return new JSONObject[]{st, c};
        return null;
    }

    /** The station's availability word, from its connectors. */
    static String stationStatus(JSONObject st) throws JSONException {
        for (String w : "available occupied reserved unknown unavailable maintenance planning".split(" "))
            for (JSONObject c : objs(st.getJSONArray("connectors"))) if (c.getString("status").equals(w)) return w;
        return "unknown";
    }

    /** A station as the lists send it: with its status, reviews, average and favorite for this device's user. */
    JSONObject view(JSONObject st, String uid) throws JSONException {
        JSONObject v = new JSONObject(st.toString()), u = known(uid);
        v.remove("addedBy");
        return v.put("reviews", reviews(st)).put("average", average(st)).put("status", stationStatus(st))
                .put("favorite", u != null && has(u.getJSONArray("favorites"), st.getString("stationId")));
    }

    private static JSONArray reviews(JSONObject st) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject r : objs(st.getJSONArray("reviews"))) {
            JSONObject c = new JSONObject(r.toString());
            c.remove("by");
            out.put(c);
        }
        return new JSONArray().put(out).put(obj("average", average(st)));
    }

    private static String average(JSONObject st) throws JSONException {
        double sum = 0;
        JSONArray r = st.getJSONArray("reviews");
        for (int i = 0; i < r.length(); i++) sum += r.getJSONObject(i).optDouble("rating", 0);
        return r.length() == 0 ? "0" : String.format(Locale.US, "%.1f", sum / r.length());
    }

    private JSONObject favorite(JSONObject u, JSONObject st) throws JSONException {
        if (st == null) return obj("status", "NOT FOUND");
        JSONArray fav = u.getJSONArray("favorites");
        int at = list(fav).indexOf(st.getString("stationId"));
        if (at >= 0) {
            fav.remove(at);
            return obj("status", "REMOVED");
        }
        fav.put(st.getString("stationId"));
        return obj("status", "ADDED");
    }

    private JSONObject addReview(JSONObject u, JSONObject st, Map<String, String> p) throws JSONException {
        if (st == null) return obj("status", "NOT FOUND");
        String text = p.getOrDefault("review", "").trim(), name = p.getOrDefault("name", "").trim();
        double rating = num(p.get("rating"), -1);
        if (text.isEmpty() || rating < 0 || rating > 5) return obj("status", "NOT ACCEPTABLE");
        JSONArray rv = st.getJSONArray("reviews");
        for (int i = rv.length() - 1; i >= 0; i--)
            if (u.getString("id").equals(rv.getJSONObject(i).optString("by"))) rv.remove(i);
        rv.put(obj("name", name.isEmpty() ? u.getString("nickname") : name, "review", text, "rating", rating,
                "dataTime", now(), "by", u.getString("id")));
        return obj("status", "ADDED", "reviews", reviews(st));
    }

    private JSONObject addPhoto(JSONObject st, byte[] file) throws JSONException {
        if (st == null) return obj("status", "NOT FOUND");
        if (file == null || file.length == 0) return obj("status", "NOT ACCEPTABLE");
        for (Map.Entry<String, byte[]> e : b.media.entrySet())
            if (e.getKey().startsWith(st.getString("stationId") + "/") && Arrays.equals(e.getValue(), file)) return obj("status", "DUPLICATE");
        storePhoto(st, file);
        return obj("status", "ADDED", "photos", st.getJSONArray("photos"));
    }

    private void storePhoto(JSONObject st, byte[] file) throws JSONException {
        String name = "photo" + next("photo") + ".jpg";
        b.media.put(st.getString("stationId") + "/" + name, file);
        st.getJSONArray("photos").put(obj("filename", name, "dataTime", now()));
    }

    private JSONObject addStation(JSONObject u, Map<String, String> p, byte[] file) throws JSONException {
        double lat = num(p.get("latitude"), Double.NaN), lng = num(p.get("longitude"), Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) return obj("status_station", "NOT ACCEPTABLE");
        String id = String.valueOf(next("station"));
        JSONObject st = obj("stationId", id, "chargeBoxIdentity", "USER-" + id, "lat", lat, "lng", lng, "addedBy", u.getString("id"));
        b.fillStation(st);
        apply(st, p);
        st.put("name", st.getString("provider").isEmpty() ? st.getString("address") : st.getString("provider"));
        d.getJSONArray("stations").put(st);
        if (file != null && file.length > 0) storePhoto(st, file);
        return obj("status_station", "SET", "stationId", id);
    }

    /** The SendStation form onto a station; connectors keeps the listed standards and adds the missing ones. */
    private void apply(JSONObject st, Map<String, String> p) throws JSONException {
        String[] keys = {"street", "address", "city", "city", "country", "country", "provider", "provider", "hoursAvailability", "hours",
                "description", "description", "price", "price", "phone", "phone", "email", "email", "website", "website"};
        for (int i = 0; i < keys.length; i += 2) if (p.containsKey(keys[i])) st.put(keys[i + 1], p.get(keys[i]).trim());
        int rate = st.getString("price").equalsIgnoreCase("free") ? 0 : 1;
        st.put("priceRateMin", rate).put("priceRateMax", rate);
        if (!p.getOrDefault("access", "").isEmpty()) st.put("access_station", p.get("access"));
        if (!p.getOrDefault("evType", "").isEmpty()) st.put("evType", p.get("evType"));
        double lat = num(p.get("latitude"), Double.NaN), lng = num(p.get("longitude"), Double.NaN);
        if (!Double.isNaN(lat) && !Double.isNaN(lng)) st.put("lat", lat).put("lng", lng);
        List<String> want = new ArrayList<>(Backend.csv(p.getOrDefault("connectors", "")));
        JSONArray keep = new JSONArray();
        boolean all = want.isEmpty();
        for (JSONObject c : objs(st.getJSONArray("connectors")))
            if (all || want.remove(c.getString("standard"))) keep.put(c);
        for (String std : want)
            keep.put(obj("uidConnector", next("connector"), "standard", std, "latitude", st.getDouble("lat"), "longitude", st.getDouble("lng")));
        st.put("connectors", keep);
        b.fillStation(st);
        for (JSONObject c : objs(keep)) c.put("latitude", st.getDouble("lat")).put("longitude", st.getDouble("lng"));
    }

    /** Hourly (or as the station's booking says) slots of one day for reservationStartToStop, up to its days ahead (30). */
    private JSONObject slots(JSONObject u, Map<String, String> p) throws JSONException {
        JSONObject st = null;
        for (JSONObject s : objs(d.getJSONArray("stations")))
            if (s.getString("chargeBoxIdentity").equals(p.get("idStation")) && has(s.getJSONArray("features"), "reservationStartToStop")) st = s;
        if (st == null) return obj("status", "not found", "reservationsStation", "not found");
        LocalDate day;
        try {
            day = LocalDate.parse(p.getOrDefault("date", ""));
        } catch (RuntimeException e) {
            return obj("status", "NOT ACCEPTABLE");
        }
        JSONObject bk = st.optJSONObject("booking");
        int from = bk == null ? 8 : bk.optInt("from", 8), to = bk == null ? 20 : bk.optInt("to", 20), len = bk == null ? 60 : bk.optInt("slotMinutes", 60);
        if (day.isAfter(LocalDate.now().plusDays(bk == null ? 30 : bk.optInt("days", 30)))) return obj("status", "not found", "reservationsStation", "not found");
        JSONArray rows = new JSONArray();
        for (int m = from * 60; m + len <= to * 60; m += len) {
            LocalDateTime start = day.atStartOfDay().plusMinutes(m), end = start.plusMinutes(len);
            JSONArray cs = new JSONArray();
            String best = "maintenance";
            for (JSONObject c : objs(st.getJSONArray("connectors"))) {
                if (c.optJSONObject("tariff") == null || !c.getJSONObject("tariff").has("reservationStartToStop")) continue;
                String w = c.getString("status").matches("maintenance|unavailable|planning") ? c.getString("status")
                        : booked(c.getLong("uidConnector"), null, start, end) ? "reserved"
                        : c.getString("status").matches("occupied|reserved") && !LocalDateTime.now().isBefore(start) && LocalDateTime.now().isBefore(end) ? "occupied"
                        : "available";
                if (w.equals("available") || w.equals("occupied") && !best.equals("available") || w.equals("reserved") && best.equals("maintenance")) best = w;
                cs.put(obj("uidConnector", c.getLong("uidConnector"), "idConnector", c.getString("idConnector"), "status", w));
            }
            if (!end.isAfter(LocalDateTime.now())) best = "unavailable";
            else if (booked(0, u, start, end, st.getString("stationId"))) best = "duplicate";
            rows.put(obj("statusConnectors", cs, "dateTimeStart", start.format(TIME), "dateTimeStop", end.format(TIME),
                    "statusStation", best, "timeLimitBook", String.valueOf(bk == null ? 900 : bk.optInt("timeLimitBook", 900))));
        }
        return obj("status", "OK", "reservationsStation", rows);
    }

    private boolean booked(long uidConnector, JSONObject u, LocalDateTime start, LocalDateTime end) throws JSONException {
        return booked(uidConnector, u, start, end, null);
    }

    /** A startToStop booking, reserved or running, overlapping [start, end) on a connector, or by a user at a station. */
    private boolean booked(long uidConnector, JSONObject u, LocalDateTime start, LocalDateTime end, String stationId) throws JSONException {
        for (JSONObject s : objs(d.getJSONArray("sessions"))) {
            if (!s.getString("chargeSet").equals("reservationStartToStop") || !s.getString("status").matches("reserved|" + LIVE)) continue;
            if (u != null ? !(s.getString("userId").equals(u.getString("id")) && s.getString("stationId").equals(stationId))
                    : s.getLong("uidConnector") != uidConnector) continue;
            if (LocalDateTime.parse(s.getString("dateTimeStart"), TIME).isBefore(end) && LocalDateTime.parse(s.getString("dateTimeStop"), TIME).isAfter(start))
                return true;
        }
        return false;
    }

    // --- sessions ---

    private JSONObject newSession(JSONObject u, Map<String, String> p) throws JSONException {
        String set = p.getOrDefault("chargeSet", ""), section = set.equals("chargeNow") ? "charge" : set;
        if (!set.matches("chargeNow|reservationToStop|reservationStartToStop")) return obj("status", "NOT ACCEPTABLE");
        JSONObject[] sc = connector((long) num(p.get("uidConnector"), -1));
        if (sc == null || !has(sc[0].getJSONArray("features"), set)) return obj("status", "NOT ACCEPTABLE");
        JSONObject st = sc[0], c = sc[1];
        if (c.getString("status").matches("maintenance|unavailable|planning")) return obj("status", "STATION NG");
        LocalDateTime start = LocalDateTime.now(), end = null;
        if (set.equals("reservationStartToStop")) {
            try {
                start = LocalDateTime.parse(p.getOrDefault("dateStart", ""), TIME);
                end = LocalDateTime.parse(p.getOrDefault("dateEnd", ""), TIME);
            } catch (RuntimeException e) {
                return obj("status", "NOT ACCEPTABLE");
            }
            if (!end.isAfter(start) || !end.isAfter(LocalDateTime.now())) return obj("status", "NOT ACCEPTABLE");
            if (booked(c.getLong("uidConnector"), null, start, end)) return obj("status", "PLUG IN USE");
        }
        if (!start.isAfter(LocalDateTime.now()) && c.getString("status").matches("occupied|reserved")) {
            return obj("status", "PLUG IN USE");
        }
        JSONObject tariff = c.optJSONObject("tariff"), plan = tariff == null ? null : tariff.optJSONObject(section);
        if (plan == null) return obj("status", "PLAN NOT SET");
        String allowed = c.getString(set.equals("chargeNow") ? "paymentMethodChargeNow" : "paymentMethodReservation");
        String method = p.getOrDefault("paymentMethod", "");
        JSONObject pay = obj("paymentMethod", method, "currency", tariff.optString("currency", "EUR"), "cost", 0, "credit", 0);
        if (allowed.equals("skip")) {
            pay.put("paymentMethod", "free");
        } else if (method.equals("wallet") && allows(allowed, "wallet")) {
            if (u.getDouble("walletCredit") <= 0) return obj("status", "PAYMENT NG", "statusPayment", "noCredit");
            pay.put("credit", u.getDouble("walletCredit"));
        } else if (method.equals("coupon") && allows(allowed, "coupon")) {
            String code = p.getOrDefault("activationCode", "");
            JSONObject coupon = d.getJSONObject("coupons").optJSONObject(code);
            if (coupon == null) return obj("status", "PAYMENT NG", "statusPayment", "isNotValid");
            if (coupon.getDouble("credit") <= 0) return obj("status", "PAYMENT NG", "statusPayment", "noCredit");
            pay.put("code", code).put("credit", coupon.getDouble("credit"));
        } else if (method.matches("braintree|stripe") && allows(allowed, "card") && !p.getOrDefault("idPaymentGateway", "").isEmpty()) {
            if (!verified(plan.optDouble("preAuth"), p)) return obj("status", "PAYMENT NG", "statusPayment", "3DSRequired");
            pay.put("paymentMethod", "creditCard").put("gateway", method);
        } else {
            return obj("status", "PAYMENT NG");
        }
        String type = set.equals("chargeNow") ? "none" : set.equals("reservationToStop") ? "toStop" : "startToStop";
        JSONObject s = obj("idSession", "S" + next("session"), "userId", u.getString("id"), "stationId", st.getString("stationId"),
                "uidConnector", c.getLong("uidConnector"), "idConnector", c.getString("idConnector"), "chargeSet", set,
                "reservation", obj("type", type, "status", type.equals("none") ? "open" : "reserved"),
                "remoteStart", type.equals("none") ? "app" : "none", "status", type.equals("none") ? "starting" : "reserved",
                "secondsInCharge", 0, "timeStampStopLimit", end == null ? 0 : end.atZone(java.time.ZoneId.systemDefault()).toEpochSecond(),
                "energyActiveImport", 0.0, "powerActiveImport", 0.0, "SoC", 0, "message", "",
                "street", st.getString("address"), "city", st.getString("city"), "relatedFacilityLinks", st.get("relatedFacilityLinks"),
                "latitude", st.getDouble("lat"), "longitude", st.getDouble("lng"),
                "connectorName", c.optString("physicalReference").isEmpty() ? c.getString("idConnector") : c.getString("physicalReference"),
                "power", c.getDouble("powerMax"), "current", c.getString("current"), "connectorImage", c.getString("standard"),
                "paymentDetails", pay, "dateTimeStart", start.format(TIME), "dateTimeStop", end == null ? "" : end.format(TIME),
                "expiryTime", 0, "step", 0, "idleSeconds", 0, "parkingSeconds", 0, "tariff", plan);
        if (type.equals("none")) {
            s.put("connectorStatus", c.getString("status"));
            c.put("status", "occupied");
        } else if (type.equals("toStop")) {
            int secs = d.optInt("reservationMinutes", 15) * 60;
            s.put("connectorStatus", c.getString("status")).put("expiryTime", secs)
                    .put("expiresAt", LocalDateTime.now().plusSeconds(secs).format(TIME));
            c.put("status", "reserved");
        }
        d.getJSONArray("sessions").put(s);
        return obj("status", "SET", "idSession", s.getString("idSession"));
    }

    /** Which payment kinds (wallet, coupon, card) a connector's payment-method word admits. */
    private static boolean allows(String m, String kind) {
        switch (m) {
            case "coupon": return kind.equals("coupon");
            case "servicePay": return kind.equals("card");
            case "couponAndServicePay": return !kind.equals("wallet");
            case "wallet": return kind.equals("wallet");
            case "walletAndCoupon": return !kind.equals("card");
            default: return true;
        }
    }

    private JSONObject getSessions(JSONObject u, String id) throws JSONException {
        JSONObject asked = null;
        for (JSONObject s : mine(u)) if (s.getString("idSession").equals(id)) asked = s;
        // Opening a reserved toStop row is the user starting that reservation's charge.
        if (asked != null && asked.getString("status").equals("reserved") && asked.getJSONObject("reservation").getString("type").equals("toStop"))
            open(asked);
        for (JSONObject s : mine(u)) if (s.getString("status").matches(LIVE)) advance(s);
        JSONArray out = new JSONArray();
        if (asked != null) out.put(asked);
        for (JSONObject s : mine(u)) if (s != asked && s.getString("status").matches("reserved|" + LIVE)) out.put(s);
        return obj("status", "OK", "sessionsActive", count(u, LIVE), "reservationsActive", count(u, "reserved"), "sessions", out);
    }

    private JSONObject stopSession(JSONObject u, String id) throws JSONException {
        for (JSONObject s : mine(u)) {
            if (!s.getString("idSession").equals(id)) continue;
            String status = s.getString("status");
            if (status.equals("reserved")) end(s, "cancelled");
            else if (status.matches(LIVE)) {
                if (!connector(s.getLong("uidConnector"))[1].optBoolean("remoteStop", true)) return obj("status", "NOT SUPPORTED");
                complete(s);
            }
            return obj("status", "OK");
        }
        return obj("status", "NOT FOUND");
    }

    private List<JSONObject> mine(JSONObject u) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject s : objs(d.getJSONArray("sessions"))) if (s.getString("userId").equals(u.getString("id"))) l.add(s);
        return l;
    }

    private int count(JSONObject u, String statuses) throws JSONException {
        int n = 0;
        for (JSONObject s : mine(u)) if (s.getString("status").matches(statuses)) n++;
        return n;
    }

    /** Time-driven changes, run before every request: expiries and startToStop slots opening and closing. */
    void refresh() throws JSONException {
        LocalDateTime now = LocalDateTime.now();
        JSONObject users = d.getJSONObject("users");
        for (String id : names(users)) {
            JSONObject u = users.getJSONObject(id);
            String exp = u.getString("walletDateTimeExpire");
            if (!exp.isEmpty() && LocalDateTime.parse(exp, TIME).isBefore(now)) u.put("walletCredit", 0).put("walletDateTimeExpire", "");
        }
        for (JSONObject s : objs(d.getJSONArray("sessions"))) {
            String type = s.getJSONObject("reservation").getString("type");
            if (s.getString("status").equals("reserved") && type.equals("toStop")) {
                long left = Duration.between(now, LocalDateTime.parse(s.getString("expiresAt"), TIME)).getSeconds();
                if (left <= 0) end(s, "expired");
                else s.put("expiryTime", left);
            } else if (s.getString("status").equals("reserved") && !now.isBefore(LocalDateTime.parse(s.getString("dateTimeStart"), TIME))) {
                open(s);
            }
            if (type.equals("startToStop") && s.getString("status").matches(LIVE) && !now.isBefore(LocalDateTime.parse(s.getString("dateTimeStop"), TIME)))
                complete(s);
        }
    }

    private void open(JSONObject s) throws JSONException {
        JSONObject c = connector(s.getLong("uidConnector"))[1];
        if (!s.has("connectorStatus")) s.put("connectorStatus", c.getString("status"));
        c.put("status", "occupied");
        s.getJSONObject("reservation").put("status", "open");
        s.put("status", "starting").put("step", 0).put("remoteStart", "accepted").put("expiryTime", 0);
        if (s.getString("chargeSet").equals("reservationToStop")) s.put("dateTimeStart", now());
    }

    /** One poll: the first still reports starting, then charging with power ramping up, energy, SoC and time rising. */
    private void advance(JSONObject s) throws JSONException {
        int step = s.getInt("step") + 1;
        s.put("step", step);
        if (step == 1) return;
        JSONObject c = connector(s.getLong("uidConnector"))[1], prices = s.getJSONObject("tariff").optJSONObject("prices");
        if (s.getString("status").equals("finished")) {
            s.put("idleSeconds", s.getInt("idleSeconds") + STEP);
        } else {
            double power = r2(c.getDouble("powerMax") * Math.min(step - 1, 3) / 3), energy = r2(s.getDouble("energyActiveImport") + power * STEP / 3600);
            int soc = (int) Math.min(100, 20 + energy / 0.6);
            s.put("status", soc >= 100 ? "finished" : "charging").put("powerActiveImport", soc >= 100 ? 0.0 : power)
                    .put("energyActiveImport", energy).put("SoC", soc).put("secondsInCharge", s.getInt("secondsInCharge") + STEP);
        }
        JSONObject park = s.getJSONObject("tariff").optJSONObject("restrictions");
        park = park == null ? null : park.optJSONObject("parking");
        String trigger = park == null ? "" : park.optString("trigger");
        s.put("parkingSeconds", trigger.equals("onNoEnergyDelivery") ? s.getInt("idleSeconds")
                : trigger.equals("onAfterTime") ? Math.max(0, (step - 1) * STEP - park.optInt("afterTime")) : 0);
        JSONObject pay = s.getJSONObject("paymentDetails");
        if (prices == null || pay.getString("paymentMethod").equals("free")) return;
        double parking = r2(prices.optDouble("parking", 0) * s.getInt("parkingSeconds") / 60);
        s.put("parkingCost", parking);
        pay.put("cost", r2(prices.optDouble("session", 0) + prices.optDouble("energy", 0) * s.getDouble("energyActiveImport")
                + prices.optDouble("time", 0) * s.getInt("secondsInCharge") / 60 + parking));
    }

    private void end(JSONObject s, String status) throws JSONException {
        s.put("status", status).put("powerActiveImport", 0.0);
        JSONObject r = s.getJSONObject("reservation");
        if (!r.getString("status").equals("open")) r.put("status", status);
        if (s.has("connectorStatus")) connector(s.getLong("uidConnector"))[1].put("status", s.getString("connectorStatus"));
    }

    /** The charge ends: the connector is freed, wallet or coupon pays, and a transaction is recorded. */
    private void complete(JSONObject s) throws JSONException {
        end(s, "completed");
        JSONObject pay = s.getJSONObject("paymentDetails"), u = d.getJSONObject("users").getJSONObject(s.getString("userId"));
        double cost = pay.getDouble("cost");
        if (pay.getString("paymentMethod").equals("wallet")) u.put("walletCredit", r2(Math.max(0, u.getDouble("walletCredit") - cost)));
        if (pay.getString("paymentMethod").equals("coupon")) {
            JSONObject coupon = d.getJSONObject("coupons").getJSONObject(pay.getString("code"));
            coupon.put("credit", r2(Math.max(0, coupon.getDouble("credit") - cost)));
        }
        JSONObject st = station(s.getString("stationId"));
        JSONObject t = transaction(u, s.getString("chargeSet"), pay.getString("paymentMethod"), pay.getString("currency"), cost);
        t.put("station", obj("stationId", st.getString("stationId"), "name", st.getString("name"), "address", st.getString("address"),
                        "city", st.getString("city"))).put("idSession", s.getString("idSession")).put("idConnector", s.getString("idConnector"))
                .put("totalEnergy", s.getDouble("energyActiveImport")).put("totalTime", s.getInt("secondsInCharge"))
                .put("totalParking", s.getInt("parkingSeconds")).put("totalParkingCost", s.optDouble("parkingCost", 0))
                .put("dateTimeStartLocal", s.getString("dateTimeStart"));
    }

    private long next(String key) throws JSONException {
        JSONObject ids = d.getJSONObject("nextId");
        long n = ids.getLong(key);
        ids.put(key, n + 1);
        return n;
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }
}
