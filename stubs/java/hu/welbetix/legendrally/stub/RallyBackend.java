/*
 * Stand-in for the rally backend, used for tests and local runs. This is NOT the real server.
 *
 * A small HTTPS server (com.sun.net.httpserver + Gson) serving the /api/v2 endpoints the app
 * calls, with in-memory state seeded from seed.json. The Host header is ignored, so every host
 * name the app uses can be pointed at it.
 *
 *   java -cp <classes>:<gson.jar> hu.welbetix.legendrally.stub.RallyBackend <port> <keystore.p12> <password> [seed.json]
 *
 * or, in the same JVM: RallyBackend.start(port, keystore, pass[, seed]) ... RallyBackend.stop();
 * RallyBackend.state() gives the state (it stays readable after stop()).
 */
package hu.welbetix.legendrally.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import hu.welbetix.legendrally.stub.RallyState.Account;
import hu.welbetix.legendrally.stub.RallyState.Answer;
import hu.welbetix.legendrally.stub.RallyState.Event;
import hu.welbetix.legendrally.stub.RallyState.Poi;
import hu.welbetix.legendrally.stub.RallyState.Question;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RallyBackend {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static HttpsServer server;
    private static ExecutorService executor;
    private static volatile RallyState state;

    private RallyBackend() { }

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || args.length > 4) {
            System.err.println("usage: RallyBackend <port> <keystore.p12> <password> [seed.json]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        File keystore = new File(args[1]);
        char[] pass = args[2].toCharArray();
        HttpsServer s = args.length == 4
                ? start(port, keystore, pass, new File(args[3]))
                : start(port, keystore, pass);
        System.out.println("rally stand-in listening on " + s.getAddress().getPort());
        // The server's dispatcher thread is not a daemon, so the JVM keeps running.
    }

    /**
     * Starts with the seed file stubs/seed.json (relative to the working directory) when it
     * exists, otherwise the file named by the system property rally.stub.seed.
     */
    public static HttpsServer start(int port, File keystore, char[] pass) throws IOException {
        File seed = new File("stubs/seed.json");
        if (!seed.isFile()) {
            String prop = System.getProperty("rally.stub.seed");
            if (prop == null || prop.isBlank()) {
                throw new IOException("no stubs/seed.json in " + new File("").getAbsolutePath()
                        + " and system property rally.stub.seed not set");
            }
            seed = new File(prop);
        }
        return start(port, keystore, pass, seed);
    }

    /** Binds 127.0.0.1:port (0 = any free port) with fresh state loaded from the seed file. */
    public static synchronized HttpsServer start(int port, File keystore, char[] pass, File seed) throws IOException {
        if (server != null) throw new IllegalStateException("rally stand-in already running; call stop() first");
        RallyState fresh = RallyState.load(seed.toPath());
        SSLContext ssl;
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot set up TLS from " + keystore + ": " + e, e);
        }
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", RallyBackend::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rally-stand-in");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        state = fresh;
        s.start();
        server = s;
        return s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** State of the last started server (null before the first start). */
    public static RallyState state() {
        return state;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private record Reply(int status, JsonElement body) { }

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body = new JsonObject();

        Fail(int status, String error) {
            super(error, null, false, false);
            this.status = status;
            body.addProperty("error", error);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            String deviceId = query(ex.getRequestURI().getRawQuery(), "deviceid");
            RallyState st = state;
            synchronized (st) {
                reply = route(st, ex.getRequestMethod(), path, deviceId, new String(raw, StandardCharsets.UTF_8));
            }
        } catch (Fail f) {
            reply = new Reply(f.status, f.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, error("internal error: " + e));
        }
        byte[] out = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        Integer emptyStatus = state.emptyReplyStatus;
        if (emptyStatus != null) {
            reply = new Reply(emptyStatus, null);
            out = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String query(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static Reply route(RallyState st, String method, String rawPath, String deviceId, String body) {
        if (!rawPath.startsWith("/api/v2/")) throw notFound();
        String[] s = rawPath.substring("/api/v2/".length()).split("/", -1);
        for (int i = 0; i < s.length; i++) s[i] = URLDecoder.decode(s[i], StandardCharsets.UTF_8);
        String m = method.toUpperCase();

        if (s.length == 1 && s[0].equals("registration") && m.equals("POST")) return signUp(st, json(body));
        if (s.length == 1 && s[0].equals("login") && m.equals("POST")) return login(st, json(body));
        if (s.length == 1 && s[0].equals("events") && m.equals("GET")) return events(st, deviceId);
        if (s.length == 2 && s[0].equals("user") && m.equals("GET")) return profile(st, s[1]);
        if (s.length == 2 && s[0].equals("user") && m.equals("PUT")) return updateProfile(st, s[1], body);
        if (s.length == 2 && s[0].equals("emergency") && s[1].equals("mail") && m.equals("POST")) return mail(st, deviceId, body);
        if (s.length >= 2 && s[0].equals("event")) {
            if (s.length == 2 && s[1].equals("poi") && m.equals("POST")) return register(st, deviceId, body);
            if (s.length == 3 && s[1].equals("poi") && m.equals("POST")) return upload(st, deviceId, s[2], body);
            if (s.length == 2 && m.equals("GET") && isInt(s[1])) return event(st, deviceId, Integer.parseInt(s[1]));
            if (s.length == 3 && s[2].equals("waypoint") && m.equals("POST") && isInt(s[1])) return waypoint(st, deviceId, Integer.parseInt(s[1]), body);
            if (s.length == 3 && s[2].equals("rate") && m.equals("PUT") && isInt(s[1])) return rate(st, deviceId, Integer.parseInt(s[1]), body);
        }
        throw notFound();
    }

    // ---------------------------------------------------------------- endpoints

    private static Reply signUp(RallyState st, JsonObject req) {
        for (String k : new String[] {"email", "password", "name", "nickname", "team_name"}) {
            if (isBlank(str(req, k))) throw new Fail(400, "missing " + k);
        }
        if (st.accountByEmail(str(req, "email")) != null) throw new Fail(409, "e-mail already registered");
        if (st.accountByTeam(str(req, "team_name")) != null) throw new Fail(410, "team name already taken");
        Account a = st.addAccount();
        a.email = str(req, "email").trim();
        a.password = str(req, "password");
        a.name = str(req, "name");
        a.nickname = str(req, "nickname");
        a.teamName = str(req, "team_name").trim();
        a.phonenumber = str(req, "phonenumber");
        a.vehicletype = str(req, "vehicletype");
        a.platenumber = str(req, "platenumber");
        a.devicedata = str(req, "devicedata");
        return ok(auth(a, st.newDeviceId(a)));
    }

    private static Reply login(RallyState st, JsonObject req) {
        Account a = st.accountByEmail(str(req, "email"));
        String password = str(req, "password");
        if (a == null || password == null || !password.equals(a.password)) {
            throw new Fail(403, "wrong e-mail or password");
        }
        if (str(req, "devicedata") != null) a.devicedata = str(req, "devicedata");
        return ok(auth(a, st.newDeviceId(a)));
    }

    private static Reply events(RallyState st, String deviceId) {
        Account a = device(st, deviceId);
        JsonArray list = new JsonArray();
        for (Event e : st.events()) {
            if (!a.shopped.contains(e.id) && !a.registered.contains(e.id)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", e.id);
            o.addProperty("name", e.name);
            o.addProperty("type", e.type);
            o.add("user_status", userStatus(st, e, a));
            list.add(o);
        }
        return ok(list);
    }

    private static Reply event(RallyState st, String deviceId, int eventId) {
        Account a = device(st, deviceId);
        Event e = st.event(eventId);
        if (e == null) throw new Fail(404, "no such event");
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id);
        o.addProperty("name", e.name);
        o.addProperty("type", e.type);
        o.addProperty("description", nz(e.description));
        o.addProperty("cover", nz(e.cover));
        o.addProperty("bg", nz(e.bg));
        o.add("user_status", userStatus(st, e, a));
        o.addProperty("registration_secret", e.registrationSecret);
        o.addProperty("start", e.start);
        o.addProperty("end", e.end);
        o.addProperty("duration", zero(e.duration));
        o.addProperty("theme", nz(e.theme));
        o.addProperty("speedlimit", e.speedlimit);
        o.addProperty("speedtolerance", zero(e.speedtolerance));
        JsonObject ngz = new JsonObject();
        if (e.ngz != null) {
            for (Map.Entry<String, JsonElement> z : e.ngz.entrySet()) {
                if (z.getValue().isJsonArray() && z.getValue().getAsJsonArray().size() > 0) ngz.add(z.getKey(), z.getValue().deepCopy());
            }
        }
        o.add("ngz", ngz);
        JsonArray pois = new JsonArray();
        for (Poi p : e.pois) {
            JsonObject q = new JsonObject();
            q.addProperty("id", p.id);
            q.addProperty("name", p.name);
            q.addProperty("type", p.type);
            q.addProperty("description", nz(p.description));
            q.addProperty("cover", nz(p.cover));
            q.addProperty("gps_lat", p.gpsLat);
            q.addProperty("gps_lng", p.gpsLng);
            q.addProperty("gps_radius", zero(p.gpsRadius));
            q.addProperty("manual", zero(p.manual));
            q.addProperty("duration", zero(p.duration));
            q.addProperty("required", zero(p.required));
            if (p.questions != null) {
                JsonArray qs = new JsonArray();
                for (Question x : p.questions) {
                    JsonObject j = new JsonObject();
                    j.addProperty("question", x.question);
                    j.addProperty("answer1", x.answer1);
                    j.addProperty("answer2", x.answer2);
                    j.addProperty("answer3", x.answer3);
                    j.addProperty("answer4", x.answer4);
                    qs.add(j);
                }
                q.add("questions", qs);
            }
            q.addProperty("video", nz(p.video));
            Answer ans = st.answer(a.id, p.id);
            if (ans != null) {
                JsonObject d = new JsonObject();
                d.addProperty("id", p.id);   // the app's Data.id is the POI id
                d.addProperty("photo", ans.photo);
                d.addProperty("gps_lat", ans.gpsLat);
                d.addProperty("gps_lng", ans.gpsLng);
                d.addProperty("gps_time", ans.gpsTime);
                d.addProperty("question_answers", ans.questionAnswers);
                d.addProperty("secret", ans.secret);
                d.addProperty("created", ans.created);
                q.add("data", d);
            }
            pois.add(q);
        }
        o.add("pois", pois);
        return ok(o);
    }

    private static Reply register(RallyState st, String deviceId, String body) {
        Account a = device(st, deviceId);
        JsonObject req = json(body);
        Event e = st.eventBySecret(str(req, "secret"));
        if (e == null) throw new Fail(404, "no event with this registration secret");
        if (e.closed) throw new Fail(412, "registration for this event is closed");
        if (a.registered.contains(e.id)) {
            Fail f = new Fail(409, "already registered to this event");
            f.body.addProperty("event_id", String.valueOf(e.id));
            throw f;
        }
        RallyState.Registration reg = new RallyState.Registration(a.id, e.id, str(req, "secret"),
                dbl(req, "lat"), dbl(req, "lng"), str(req, "date"), RallyState.now());
        a.registered.add(e.id);
        st.addRegistration(reg);
        JsonObject o = new JsonObject();
        o.addProperty("event_id", String.valueOf(e.id));
        return ok(o);
    }

    private static Reply upload(RallyState st, String deviceId, String poiSegment, String body) {
        Account a = device(st, deviceId);
        Poi p = isInt(poiSegment) ? st.poi(Integer.parseInt(poiSegment)) : null;
        if (p == null) throw new Fail(404, "no such POI");
        JsonObject req = json(body);
        Double lat = dbl(req, "gps_lat");   // parse everything before touching the state
        Double lng = dbl(req, "gps_lng");
        Answer ans = st.answer(a.id, p.id);
        if (ans == null) ans = st.newAnswer(a.id, p);
        ans.photo = str(req, "photo");
        ans.gpsLat = lat;
        ans.gpsLng = lng;
        ans.gpsTime = str(req, "gps_time");
        ans.questionAnswers = str(req, "question_answers");
        ans.secret = str(req, "secret");
        ans.created = RallyState.now();
        ans.point = point(p, ans);
        JsonObject o = new JsonObject();
        o.addProperty("id", ans.id);
        o.addProperty("team_id", a.id);
        o.addProperty("event_poi_id", p.id);
        o.addProperty("gps_lat", ans.gpsLat);
        o.addProperty("gps_lng", ans.gpsLng);
        o.addProperty("photo", ans.photo);
        o.addProperty("question_answers", ans.questionAnswers);
        o.addProperty("secret", ans.secret);
        o.addProperty("gps_time", ans.gpsTime);
        o.addProperty("created", ans.created);
        o.addProperty("point", ans.point);
        return ok(o);
    }

    /** question: number of matching answers in "1,3,2"; qrcode: 1 if the secret matches; else 1. */
    private static int point(Poi p, Answer ans) {
        if ("question".equalsIgnoreCase(p.type)) {
            if (p.questions == null || ans.questionAnswers == null) return 0;
            String[] given = ans.questionAnswers.split(",");
            int n = 0;
            for (int i = 0; i < Math.min(given.length, p.questions.size()); i++) {
                if (given[i].trim().equals(String.valueOf(p.questions.get(i).correct))) n++;
            }
            return n;
        }
        if ("qrcode".equalsIgnoreCase(p.type)) {
            return p.qrSecret != null && ans.secret != null && p.qrSecret.equals(ans.secret.trim()) ? 1 : 0;
        }
        return 1;
    }

    private static Reply waypoint(RallyState st, String deviceId, int eventId, String body) {
        Account a = device(st, deviceId);
        if (st.event(eventId) == null) throw new Fail(404, "no such event");
        JsonObject req = json(body);
        String created = RallyState.now();
        st.addWaypoint(new RallyState.Waypoint(a.id, eventId, str(req, "gps_time"),
                num(dbl(req, "gps_lat")), num(dbl(req, "gps_lng")), num(dbl(req, "gps_speed")),
                num(dbl(req, "gps_accuracy")), integer(req, "nogozone_status"), str(req, "feedback"),
                integer(req, "event_poi_id"), created));
        JsonObject o = new JsonObject();
        o.addProperty("created", created);
        return ok(o);
    }

    private static Reply profile(RallyState st, String deviceId) {
        Account a = device(st, deviceId);
        JsonObject o = new JsonObject();
        o.addProperty("nickname", a.nickname);
        o.addProperty("name", a.name);
        o.addProperty("team_name", a.teamName);
        o.addProperty("pilot_name", a.name);   // the pilot is the account holder
        o.addProperty("navigator_name", a.navigatorName);
        o.addProperty("phonenumber", a.phonenumber);
        o.addProperty("vehicletype", a.vehicletype);
        o.addProperty("platenumber", a.platenumber);
        o.addProperty("emergencyemail", a.emergencyemail);
        return ok(o);
    }

    /** Fields absent from the body are kept; name, nickname and team_name may not be blanked. */
    private static Reply updateProfile(RallyState st, String deviceId, String body) {
        Account a = device(st, deviceId);
        JsonObject req = json(body);
        for (String k : new String[] {"name", "nickname", "team_name"}) {
            if (req.has(k) && isBlank(str(req, k))) throw new Fail(400, "blank " + k);
        }
        String team = str(req, "team_name");
        if (team != null) {
            Account other = st.accountByTeam(team);
            if (other != null && other != a) throw new Fail(410, "team name already taken");
            a.teamName = team.trim();
        }
        if (!isBlank(str(req, "password"))) a.password = str(req, "password");
        if (req.has("name")) a.name = str(req, "name");
        if (req.has("nickname")) a.nickname = str(req, "nickname");
        if (req.has("navigator_name")) a.navigatorName = str(req, "navigator_name");
        if (req.has("phonenumber")) a.phonenumber = str(req, "phonenumber");
        if (req.has("vehicletype")) a.vehicletype = str(req, "vehicletype");
        if (req.has("platenumber")) a.platenumber = str(req, "platenumber");
        if (req.has("emergencyemail")) a.emergencyemail = str(req, "emergencyemail");
        return ok(auth(a, deviceId));
    }

    private static Reply rate(RallyState st, String deviceId, int eventId, String body) {
        Account a = device(st, deviceId);
        if (st.event(eventId) == null) throw new Fail(404, "no such event");
        Integer rate = integer(json(body), "rate");
        if (rate == null || rate < 1 || rate > 5) throw new Fail(400, "rate must be 1..5");
        st.putRating(new RallyState.Rating(a.id, eventId, rate, RallyState.now()));
        return ok(new JsonArray());
    }

    private static Reply mail(RallyState st, String deviceId, String body) {
        Account a = device(st, deviceId);
        String message = str(json(body), "message");
        if (isBlank(message)) throw new Fail(400, "empty message");
        RallyState.Mail mail = new RallyState.Mail(a.id, a.email, a.teamName, message, RallyState.now());
        st.addMail(mail);
        System.out.println("emergency mail " + mail.created() + " from " + a.email + " (" + a.teamName + "): " + message);
        return ok(new JsonArray());
    }

    // ---------------------------------------------------------------- helpers

    private static JsonArray userStatus(RallyState st, Event e, Account a) {
        JsonArray s = new JsonArray();
        if (a.shopped.contains(e.id)) s.add("shoped");
        if (a.registered.contains(e.id)) s.add("registration");
        for (Poi p : e.pois) {
            if ("finished".equalsIgnoreCase(p.type) && st.answer(a.id, p.id) != null) {
                s.add("finished");
                break;
            }
        }
        return s;
    }

    private static JsonObject auth(Account a, String deviceId) {
        JsonObject o = new JsonObject();
        o.addProperty("name", a.name);
        o.addProperty("email", a.email);
        o.addProperty("team_name", a.teamName);
        o.addProperty("deviceid", deviceId);
        return o;
    }

    private static Account device(RallyState st, String deviceId) {
        Account a = st.accountByDevice(deviceId);
        if (a == null) throw new Fail(403, "unknown device");
        return a;
    }

    private static JsonObject json(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // fall through
        }
        throw new Fail(400, "request body must be a JSON object");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static Double dbl(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return null;
        try {
            return Double.parseDouble(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            throw new Fail(400, key + " is not a number");
        }
    }

    /** Whole number or null; a fractional or non-numeric value is a 400. */
    private static Integer integer(JsonObject o, String key) {
        Double d = dbl(o, key);
        if (d == null) return null;
        if (d != Math.rint(d) || Math.abs(d) > Integer.MAX_VALUE) throw new Fail(400, key + " is not a whole number");
        return d.intValue();
    }

    private static double num(Double d) {
        return d == null ? 0.0 : d;
    }

    private static boolean isInt(String s) {
        return s.matches("\\d{1,9}");
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static int zero(Integer i) {
        return i == null ? 0 : i;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static Fail notFound() {
        return new Fail(404, "not found");
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }
}
