// Stand-in for the app's web API (MobileApp, SMS and turbo-dial endpoints) for tests and the start: a loopback HTTP server with in-memory state seeded from seed.json.
package webapistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/** Routes on the request path's suffix, so any prefix (e.g. /api/MobileApp) works. */
public final class WebApiStub {

    private static final class SmsUser {
        String username, password, number;
        int credit;
        final List<JsonObject> pending = new ArrayList<>();
    }

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final HttpServer server;

    private final Map<String, Integer> customerTypes = new HashMap<>();   // caller ID -> bits (1 prepaid, 2 SMS)
    private final Map<String, String> destinations = new HashMap<>();     // caller ID -> countryIso
    private final Map<String, String> pins = new HashMap<>();
    private final Map<String, String> deviceTokens = new HashMap<>();
    private final Map<String, Float> ratings = new LinkedHashMap<>();     // call ID -> rating
    private final List<String> accessNumberLog = new ArrayList<>();       // "callerID,old,new"
    private final List<String> turboDials = new ArrayList<>();            // "callerID,destination,callID"
    private final List<SmsUser> users = new ArrayList<>();
    private final Map<String, SmsUser> tokens = new HashMap<>();
    private final JsonArray accessNumbers;
    private final Set<String> wishList = new HashSet<>();
    private boolean accessNumbersChanged = true;
    private long lastTimestamp;

    private WebApiStub(JsonObject seed) throws IOException {
        for (JsonElement e : seed.getAsJsonArray("callers")) {
            JsonObject c = e.getAsJsonObject();
            customerTypes.put(digits(c.get("callerID").getAsString()), c.get("customerType").getAsInt());
        }
        for (JsonElement e : seed.getAsJsonArray("smsUsers")) {
            JsonObject u = e.getAsJsonObject();
            SmsUser user = new SmsUser();
            user.username = u.get("username").getAsString();
            user.password = u.get("password").getAsString();
            user.number = digits(u.get("number").getAsString());
            user.credit = u.get("credit").getAsInt();
            users.add(user);
        }
        accessNumbers = seed.getAsJsonArray("accessNumbers");
        for (JsonElement e : seed.getAsJsonArray("wishList")) wishList.add(e.getAsString());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
    }

    public static WebApiStub start(String seedPath) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(seedPath), StandardCharsets.UTF_8)) {
            WebApiStub stub = new WebApiStub(new Gson().fromJson(r, JsonObject.class));
            stub.server.start();
            return stub;
        }
    }

    public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    // ---- read-only views for tests ----
    public synchronized String pinFor(String callerId) { return pins.get(digits(callerId)); }
    public synchronized String destinationOf(String callerId) { return destinations.get(digits(callerId)); }
    public synchronized String deviceTokenOf(String callerId) { return deviceTokens.get(digits(callerId)); }
    public synchronized Map<String, Float> ratings() { return new LinkedHashMap<>(ratings); }
    public synchronized List<String> accessNumberLog() { return new ArrayList<>(accessNumberLog); }
    public synchronized List<String> turboDials() { return new ArrayList<>(turboDials); }
    public synchronized int creditOf(String username) { SmsUser u = user(username); return u == null ? -1 : u.credit; }

    // ---- request handling ----
    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().toLowerCase();
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String caller = digits(q.get("callerid"));
            Object reply;
            if (path.endsWith("/sendtextmessage")) {
                if (caller.isEmpty()) reply = "ERROR: no callerID";
                else {
                    String pin = String.valueOf(1000 + random.nextInt(9000));
                    pins.put(caller, pin);
                    reply = "OK: " + pin;
                }
            } else if (path.endsWith("/getcallerscustomerstatusid")) {
                String iso = q.get("countryiso");
                if (!iso.isEmpty() && !caller.isEmpty()) destinations.put(caller, iso);
                reply = customerTypes.containsKey(caller) || destinations.containsKey(caller) ? 1 : 2;
            } else if (path.endsWith("/getcallerinfo")) {
                Integer type = customerTypes.get(caller);
                reply = type == null ? 0 : type;
            } else if (path.endsWith("/register")) {
                deviceTokens.put(caller, q.get("regid"));
                reply = 1;
            } else if (path.endsWith("/reloadaccessnumber")) {
                reply = accessNumbersChanged ? 1 : 0;
            } else if (path.endsWith("/accessnumberapi")) {
                boolean wish = Boolean.parseBoolean(q.get("wishlist"));
                JsonArray list = new JsonArray();
                for (JsonElement e : accessNumbers)
                    if (!wish || wishList.contains(e.getAsJsonObject().get("Name").getAsString())) list.add(e);
                accessNumbersChanged = false;
                reply = list;
            } else if (path.endsWith("/accessnumberlog")) {
                accessNumberLog.add(caller + "," + q.get("oldaccessnumber") + "," + q.get("newaccessnumber"));
                reply = 1;
            } else if (path.endsWith("/ratecall")) {
                try {
                    ratings.put(q.get("callerid"), Float.parseFloat(q.get("rating")));
                    reply = 1;
                } catch (NumberFormatException e) {
                    reply = 0;
                }
            } else if (path.endsWith("/validateuser")) {
                reply = validateUser(ex);
            } else if (path.endsWith("/receivecustomerpendingsms")) {
                SmsUser u = tokens.get(header(ex, "token"));
                if (u == null) reply = failure(508);
                else {
                    JsonArray elements = new JsonArray();
                    for (JsonObject m : u.pending) elements.add(m);
                    u.pending.clear();
                    JsonObject ok = success();
                    ok.add("elements", elements);
                    reply = ok;
                }
            } else if (path.endsWith("/receivesms.ashx/31")) {
                reply = sendSms(tokens.get(header(ex, "token")), q.get("sender"), digits(q.get("recipient")), q.get("content"));
            } else if (path.endsWith("/insertturboentry")) {
                String destination = q.get("destination");
                JsonObject r = new JsonObject();
                r.addProperty("m_isSuccess", !destination.isEmpty());
                if (!destination.isEmpty()) {
                    String callId = UUID.randomUUID().toString();
                    turboDials.add(caller + "," + destination + "," + callId);
                    r.addProperty("m_CallID", callId);
                }
                r.addProperty("m_Message", destination.isEmpty() ? "No destination" : "OK");
                reply = r;
            } else {
                send(ex, 404, "\"Not found\"");
                return;
            }
            send(ex, 200, gson.toJson(reply));
        } catch (RuntimeException e) {
            send(ex, 500, gson.toJson(String.valueOf(e)));
        }
    }

    private JsonObject validateUser(HttpExchange ex) {
        JsonObject body = gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        Map<String, String> dto = new HashMap<>();
        if (body != null)
            for (Map.Entry<String, JsonElement> e : body.entrySet())
                dto.put(e.getKey().toLowerCase(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
        SmsUser u = user(dto.get("username"));
        if (u == null) return failure(500);
        if (!u.password.equals(dto.get("password"))) return failure(517);
        Integer type = customerTypes.get(u.number);
        if (type != null && (type & 2) == 0) return failure(615);
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        JsonObject ok = success();
        ok.addProperty("token", token);
        ok.addProperty("user_id", users.indexOf(u) + 1);
        return ok;
    }

    private JsonObject sendSms(SmsUser from, String sender, String recipient, String content) {
        if (from == null) return failure(508);
        if (from.credit < 1) return failure(800);
        from.credit--;
        long ts = Math.max(System.currentTimeMillis() / 1000, lastTimestamp + 1); // unique per message
        lastTimestamp = ts;
        for (SmsUser u : users) {
            if (u.number.equals(recipient)) {
                JsonObject m = new JsonObject();
                m.addProperty("ux_timestamp", ts);
                m.addProperty("sender", sender);
                m.addProperty("content", content);
                u.pending.add(m);
            }
        }
        return success();
    }

    private SmsUser user(String username) {
        for (SmsUser u : users) if (username != null && u.username.equalsIgnoreCase(username.trim())) return u;
        return null;
    }

    private static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("response_code", 200);
        o.addProperty("success", true);
        return o;
    }

    /** response_code and an "error" object: {error_code, error_message: {en, es, pt, he}}. */
    private static JsonObject failure(int code) {
        String en, es, pt, he;
        switch (code) {
            case 500: en = "The account does not exist"; es = "La cuenta no existe"; pt = "A conta não existe"; he = "החשבון אינו קיים"; break;
            case 517: en = "Wrong password"; es = "Contraseña incorrecta"; pt = "Senha incorreta"; he = "סיסמה שגויה"; break;
            case 615: en = "Not registered for SMS"; es = "No registrado para SMS"; pt = "Não registrado para SMS"; he = "לא רשום לשירות SMS"; break;
            case 800: en = "Not enough credit"; es = "Crédito insuficiente"; pt = "Crédito insuficiente"; he = "אין מספיק יתרה"; break;
            default: en = "Session expired, please sign in again"; es = "La sesión expiró, inicie sesión de nuevo";
                pt = "Sessão expirada, entre novamente"; he = "פג תוקף ההתחברות, יש להתחבר שוב";
        }
        JsonObject message = new JsonObject();
        message.addProperty("en", en);
        message.addProperty("es", es);
        message.addProperty("pt", pt);
        message.addProperty("he", he);
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.add("error_message", message);
        JsonObject o = new JsonObject();
        o.addProperty("response_code", code);
        o.addProperty("response_message", en);
        o.addProperty("success", false);
        o.add("error", error);
        o.add("elements", new JsonArray());
        return o;
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    /** Query parameters with lower-case names; a missing one reads as "". */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>() {
            @Override public String get(Object key) { String v = super.get(key); return v == null ? "" : v; }
        };
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(name, StandardCharsets.UTF_8).toLowerCase(), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
