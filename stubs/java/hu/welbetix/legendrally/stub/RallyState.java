/*
 * Stand-in for the rally backend, used for tests and local runs. This is NOT the real server.
 *
 * In-memory state of the stand-in: accounts, events with their POIs (loaded from seed.json),
 * and everything the app sends (registrations, answers, waypoints, ratings, mails). All access
 * goes through this object's monitor; the getters return snapshot copies.
 */
package hu.welbetix.legendrally.stub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class RallyState {

    /** Timestamps the stand-in generates: "yyyy-MM-dd HH:mm:ss" in UTC. */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(TIME);
    }

    // Seed classes: snake_case JSON keys map to camelCase fields (team_name -> teamName).

    public static final class Account {
        public int id;                  // also the team_id in upload replies
        public String email, password, name, nickname, teamName, navigatorName,
                phonenumber, vehicletype, platenumber, emergencyemail, devicedata;
        public Set<Integer> shopped = new LinkedHashSet<>();
        public Set<Integer> registered = new LinkedHashSet<>();
        public Set<String> deviceIds = new LinkedHashSet<>();   // every device id handed out
    }

    public static final class Question {
        public String question, answer1, answer2, answer3, answer4;
        public int correct;             // 1..4, never sent to the app
    }

    public static final class Poi {
        public int id;
        public transient int eventId;
        public String name, type, description, cover, video, qrSecret;   // qr_secret never sent
        public double gpsLat, gpsLng;
        public Integer gpsRadius, manual, duration, required;
        public List<Question> questions;
    }

    public static final class Event {
        public int id;
        public String name, type, description, cover, bg, registrationSecret, start, end, theme;
        public boolean closed;          // registration refused with 412
        public Integer duration, speedlimit, speedtolerance;
        public JsonObject ngz;          // {"ngz1":[{gps_lat,gps_lng},...], ...}
        public List<Poi> pois = new ArrayList<>();
    }

    /** One uploaded POI answer; a later upload for the same account and POI replaces the fields. */
    public static final class Answer {
        public int id, accountId, eventId, poiId, point;
        public String photo, gpsTime, questionAnswers, secret, created;
        public Double gpsLat, gpsLng;
    }

    public record Registration(int accountId, int eventId, String secret, Double lat, Double lng,
                               String date, String created) { }

    public record Waypoint(int accountId, int eventId, String gpsTime, double gpsLat, double gpsLng,
                           double gpsSpeed, double gpsAccuracy, Integer nogozoneStatus,
                           String feedback, Integer eventPoiId, String created) { }

    public record Rating(int accountId, int eventId, int rate, String created) { }

    public record Mail(int accountId, String email, String teamName, String message, String created) { }

    private static final class Seed {
        List<Account> accounts = new ArrayList<>();
        List<Event> events = new ArrayList<>();
    }

    private final List<Account> accounts;
    private final List<Event> events;
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Answer> answers = new ArrayList<>();
    private final List<Waypoint> waypoints = new ArrayList<>();
    private final List<Rating> ratings = new ArrayList<>();
    private final List<Mail> mails = new ArrayList<>();
    private int nextAccountId = 1;
    private int nextAnswerId = 1;
    /** When set, every request is answered with this status and an empty body (a failing server). */
    public volatile Integer emptyReplyStatus;

    private RallyState(Seed seed) {
        accounts = seed.accounts;
        events = seed.events;
        for (Account a : accounts) {
            if (a.shopped == null) a.shopped = new LinkedHashSet<>();
            if (a.registered == null) a.registered = new LinkedHashSet<>();
            a.deviceIds = new LinkedHashSet<>();
            nextAccountId = Math.max(nextAccountId, a.id + 1);
        }
        for (Event e : events) {
            if (e.pois == null) e.pois = new ArrayList<>();
            for (Poi p : e.pois) p.eventId = e.id;
        }
    }

    public static RallyState load(Path seedFile) throws IOException {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        try (Reader r = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            Seed seed = gson.fromJson(r, Seed.class);
            if (seed == null) throw new IOException("empty seed file " + seedFile);
            return new RallyState(seed);
        }
    }

    // ---- look-ups ----

    public synchronized Account accountByDevice(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) return null;
        for (Account a : accounts) if (a.deviceIds.contains(deviceId)) return a;
        return null;
    }

    public synchronized Account accountByEmail(String email) {
        if (email == null) return null;
        for (Account a : accounts) if (a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    public synchronized Account accountByTeam(String teamName) {
        if (teamName == null) return null;
        for (Account a : accounts) if (a.teamName != null && a.teamName.equalsIgnoreCase(teamName.trim())) return a;
        return null;
    }

    public synchronized Event event(int id) {
        for (Event e : events) if (e.id == id) return e;
        return null;
    }

    public synchronized Event eventBySecret(String secret) {
        if (secret == null || secret.isBlank()) return null;
        for (Event e : events) if (secret.trim().equals(e.registrationSecret)) return e;
        return null;
    }

    public synchronized Poi poi(int id) {
        for (Event e : events) for (Poi p : e.pois) if (p.id == id) return p;
        return null;
    }

    public synchronized Answer answer(int accountId, int poiId) {
        for (Answer a : answers) if (a.accountId == accountId && a.poiId == poiId) return a;
        return null;
    }

    // ---- mutations ----

    synchronized Account addAccount() {
        Account a = new Account();
        a.id = nextAccountId++;
        accounts.add(a);
        return a;
    }

    /** Hands out a new device id for the account; older ids of the account stay valid. */
    synchronized String newDeviceId(Account a) {
        String id = UUID.randomUUID().toString();
        a.deviceIds.add(id);
        return id;
    }

    synchronized Answer newAnswer(int accountId, Poi poi) {
        Answer a = new Answer();
        a.id = nextAnswerId++;
        a.accountId = accountId;
        a.poiId = poi.id;
        a.eventId = poi.eventId;
        answers.add(a);
        return a;
    }

    synchronized void addRegistration(Registration r) {
        registrations.add(r);
    }

    synchronized void addWaypoint(Waypoint w) {
        waypoints.add(w);
    }

    /** One rating per account and event; rating again replaces the earlier one. */
    synchronized void putRating(Rating r) {
        ratings.removeIf(x -> x.accountId() == r.accountId() && x.eventId() == r.eventId());
        ratings.add(r);
    }

    synchronized void addMail(Mail m) {
        mails.add(m);
    }

    // ---- snapshots for tests in the same JVM ----

    public synchronized List<Account> accounts() { return List.copyOf(accounts); }
    public synchronized List<Event> events() { return List.copyOf(events); }
    public synchronized List<Registration> registrations() { return List.copyOf(registrations); }
    public synchronized List<Answer> answers() { return List.copyOf(answers); }
    public synchronized List<Waypoint> waypoints() { return List.copyOf(waypoints); }
    public synchronized List<Rating> ratings() { return List.copyOf(ratings); }
    public synchronized List<Mail> mails() { return List.copyOf(mails); }
}
