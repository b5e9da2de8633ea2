/*
 * Keeps the app's offline data in one SQLite database behind a process-wide SQLiteOpenHelper.
 * Events, POIs and no-go zones are filtered by event and email, while waypoints form a plain list
 * of position samples with no account. Downloaded rows are written with insert-or-replace. Answers
 * are recorded by saveQuestAnswer, listed by getUploadableQuestItem and marked by
 * updatePoiUploadStatus. Event status and race start and end times come from which start and
 * finished POIs are answered. Methods returning a Cursor leave it open for the caller to close,
 * while those returning numbers close their own cursors.
 */
package hu.welbetix.legendrally.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hu.welbetix.legendrally.model.Data;
import hu.welbetix.legendrally.model.Poi;
import hu.welbetix.legendrally.model.Question;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Local SQLite store for events, their POIs, no-go zones and recorded waypoints. One instance per
 * process: initializeInstance must run (SplashActivity) before any getInstance call.
 */
public class DBManager extends SQLiteOpenHelper {
    private static final String TAG = "DBManager";

    private static final String DATABASE_NAME = "legendrally.db";
    /**
     * Raising this number makes onUpgrade drop and recreate every table.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_EVENTS = "events";
    private static final String TABLE_POIS = "pois";
    private static final String TABLE_NOGOZONES = "nogozones";
    private static final String TABLE_WAYPOINTS = "waypoints";

    /**
     * Compared with the POI type column using COLLATE NOCASE, so "Start" or "FINISHED" match as
     * well.
     */
    private static final String TYPE_START = "start";
    private static final String TYPE_FINISHED = "finished";

    /**
     * Set once by initializeInstance; both static methods are synchronized on the class, so
     * threads see the same instance.
     */
    private static DBManager instance = null;

    /**
     * One Gson reused for the JSON held in the questions and data columns.
     */
    private final Gson gson = new Gson();

    private DBManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the instance on the first call; later calls keep the first one.
     */
    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            // The application context is kept when available, so the process-wide instance does
            // not hold on to an activity.
            instance = new DBManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }

    public static synchronized DBManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DBManager.class.getSimpleName() + " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Events are stored per email, so two accounts on one device keep separate copies.
        db.execSQL("CREATE TABLE " + TABLE_EVENTS + " ("
                + "id INTEGER NOT NULL, "
                + "email TEXT NOT NULL, "
                + "name TEXT, "
                + "description TEXT, "
                + "type TEXT, "
                + "start TEXT, "
                + "end TEXT, "
                + "speed_limit INTEGER, "
                + "speed_tolerance INTEGER, "
                + "duration INTEGER, "
                + "cover TEXT, "
                + "bg TEXT, "
                + "theme TEXT, "
                + "user_status TEXT, "
                + "registration_secret TEXT, "
                + "status TEXT, "
                + "PRIMARY KEY (id, email))");

        // questions and data hold JSON; gpstime is in seconds since the epoch.
        db.execSQL("CREATE TABLE " + TABLE_POIS + " ("
                + "id INTEGER PRIMARY KEY, "
                + "event_id INTEGER, "
                + "email TEXT, "
                + "name TEXT, "
                + "description TEXT, "
                + "cover TEXT, "
                + "video TEXT, "
                + "gps_lat REAL, "
                + "gps_lng REAL, "
                + "gps_radius INTEGER, "
                + "type TEXT, "
                + "required INTEGER, "
                + "duration INTEGER, "
                + "manual INTEGER, "
                + "questions TEXT, "
                + "data TEXT, "
                + "gpstime INTEGER DEFAULT 0, "
                + "answered INTEGER DEFAULT 0, "
                + "uploaded INTEGER DEFAULT 0)");
        // Serves the event_id and email filter that most POI queries use.
        db.execSQL("CREATE INDEX idx_pois_event ON " + TABLE_POIS + " (event_id, email)");

        // shape is a JSON list of {gps_lat, gps_lng} points.
        db.execSQL("CREATE TABLE " + TABLE_NOGOZONES + " ("
                + "event_id INTEGER NOT NULL, "
                + "email TEXT NOT NULL, "
                + "name TEXT NOT NULL, "
                + "shape TEXT, "
                + "PRIMARY KEY (event_id, email, name))");

        // Waypoints have no email column, so getUploadableWayPointItem and deleteAllWayPoints act
        // on every account's samples.
        db.execSQL("CREATE TABLE " + TABLE_WAYPOINTS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "event_id INTEGER, "
                + "date TEXT, "
                + "gps_lat REAL, "
                + "gps_lng REAL, "
                + "gps_speed REAL, "
                + "gps_accuracy REAL, "
                + "nogozone_status INTEGER DEFAULT 0, "
                + "event_poi_id INTEGER, "
                + "feedback TEXT)");
    }

    /**
     * Everything here can be downloaded again, except waypoints not yet uploaded, so an upgrade
     * simply rebuilds the schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All four tables are dropped before onCreate builds them again, so no old row survives an
        // upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_POIS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOGOZONES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WAYPOINTS);
        onCreate(db);
    }

    // ---------------------------------------------------------------------------------------
    // Events
    // ---------------------------------------------------------------------------------------

    /**
     * Inserts or replaces one event row. Text the screens decode or test with isEmpty is stored
     * as "" when missing.
     */
    public long insertEvent(Integer id, String email, String name, String description, String type,
                            String start, String end, Integer speedLimit, Integer speedTolerance,
                            Integer duration, String cover, String bg, String theme,
                            String userStatus, String registrationSecret, String status) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("email", email);
        // nonNull turns a missing name into "" instead of SQL NULL, so readers get an empty
        // string.
        values.put("name", nonNull(name));
        values.put("description", nonNull(description));
        values.put("type", nonNull(type));
        // start and end stay NULL when missing; SQLite sorts NULL lowest, so getEventList's
        // descending order puts such events last.
        values.put("start", start);
        values.put("end", end);
        values.put("speed_limit", speedLimit);
        values.put("speed_tolerance", speedTolerance);
        values.put("duration", duration);
        values.put("cover", nonNull(cover));
        values.put("bg", nonNull(bg));
        values.put("theme", theme);
        values.put("user_status", userStatus);
        values.put("registration_secret", registrationSecret);
        values.put("status", status);
        // CONFLICT_REPLACE deletes any row with the same (id, email) and inserts this one, so
        // every column, status included, takes the new values; the return is the row id, or -1 on
        // failure.
        return db.insertWithOnConflict(TABLE_EVENTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The full event row, or an empty cursor when it is not stored.
     */
    public Cursor getEvent(Integer eventId, String email) {
        SQLiteDatabase db = getReadableDatabase();
        // A null email is queried as "", so it only matches rows stored with an empty email.
        return db.rawQuery("SELECT * FROM " + TABLE_EVENTS + " WHERE id = ? AND email = ?",
                new String[]{String.valueOf(eventId), nonNull(email)});
    }

    /**
     * Every event of this email, newest start first. bg is left out to keep the rows small.
     */
    public Cursor getEventList(String email) {
        SQLiteDatabase db = getReadableDatabase();
        // start is TEXT, so events are ordered by string comparison, which follows time only for a
        // sortable format such as yyyy-MM-dd HH:mm:ss; equal starts fall back to the higher id
        // first.
        return db.rawQuery("SELECT id, name, description, type, status, cover, start, end, duration, user_status FROM " + TABLE_EVENTS
                        + " WHERE email = ? ORDER BY start DESC, id DESC",
                new String[]{nonNull(email)});
    }

    public int updateEventStatus(Integer eventId, String email, String status) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Returns the number of rows changed: 0 when the event is not stored, and at most 1
        // because (id, email) is the key.
        return db.update(TABLE_EVENTS, values, "id = ? AND email = ?",
                new String[]{String.valueOf(eventId), nonNull(email)});
    }

    /**
     * Removes the event, its POIs and its no-go zones for this email in one transaction.
     * Waypoints are kept, since they may still wait for upload.
     */
    public void deleteEventData(Integer eventId, String email) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = new String[]{String.valueOf(eventId), nonNull(email)};
        // The transaction makes the three deletes all-or-nothing: if an exception skips
        // setTransactionSuccessful, endTransaction rolls every delete back.
        db.beginTransaction();
        try {
            db.delete(TABLE_EVENTS, "id = ? AND email = ?", args);
            db.delete(TABLE_POIS, "event_id = ? AND email = ?", args);
            db.delete(TABLE_NOGOZONES, "event_id = ? AND email = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Derives the event status from the downloaded answers: Finished when the finished POI is
     * answered, else Started when the start POI is answered, else unchanged.
     */
    public void fixEventStatus(Integer eventId, String email) {
        // Finished is checked first, so an event with both POIs answered ends as Finished; with
        // neither answered the stored status is left as it was.
        if (isPoiTypeAnswered(eventId, email, TYPE_FINISHED)) {
            updateEventStatus(eventId, email, "Finished");
        } else if (isPoiTypeAnswered(eventId, email, TYPE_START)) {
            updateEventStatus(eventId, email, "Started");
        }
    }

    /**
     * The event's duration in minutes, or 0 when unknown.
     */
    public long getEventDuration(Integer eventId, String email) {
        SQLiteDatabase db = getReadableDatabase();
        long duration = 0;
        Cursor cursor = db.rawQuery("SELECT duration FROM " + TABLE_EVENTS + " WHERE id = ? AND email = ?",
                new String[]{String.valueOf(eventId), nonNull(email)});
        try {
            // A missing row and a NULL duration both leave the result at 0.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                duration = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return duration;
    }

    /**
     * gpstime (seconds) of the answered start POI, or 0 when the race has not started.
     */
    public long getEventStartTime(Integer eventId, String email) {
        return getAnsweredPoiTime(eventId, email, TYPE_START);
    }

    /**
     * gpstime (seconds) of the answered finished POI, or 0 when the race has not ended.
     */
    public long getEventEndTime(Integer eventId, String email) {
        return getAnsweredPoiTime(eventId, email, TYPE_FINISHED);
    }

    /**
     * One row: answered and required, both counted over the event's required POIs.
     */
    public Cursor getEventRequiredPointStat(Integer eventId, String email) {
        SQLiteDatabase db = getReadableDatabase();
        // SUM over no rows is NULL, so COALESCE turns it into 0; an aggregate always yields one
        // row. E.g. 5 required POIs with 3 answered gives answered 3, required 5, and an event
        // without required POIs gives 0 and 0.
        return db.rawQuery("SELECT COALESCE(SUM(CASE WHEN answered = 1 THEN 1 ELSE 0 END), 0) AS answered, "
                        + "COUNT(*) AS required FROM " + TABLE_POIS
                        + " WHERE event_id = ? AND email = ? AND required = 1",
                new String[]{String.valueOf(eventId), nonNull(email)});
    }

    // ---------------------------------------------------------------------------------------
    // POIs
    // ---------------------------------------------------------------------------------------

    /**
     * Inserts or replaces one POI. answered is 1 for a POI downloaded with data; such a POI is
     * already on the server, so it is marked uploaded as well.
     */
    public long insertPoi(Integer id, Integer eventId, String email, String name, String description,
                          String cover, String video, Double gpsLat, Double gpsLng, Integer gpsRadius,
                          String type, Integer required, Integer duration, Integer manual,
                          String questions, String data, long gpstime, Integer answered) {
        SQLiteDatabase db = getWritableDatabase();
        // Any non-null, non-zero answered value counts as done: null or 0 gives 0, 1 or 2 gives 1;
        // the same value goes into uploaded.
        int done = (answered != null && answered != 0) ? 1 : 0;
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("event_id", eventId);
        values.put("email", email);
        values.put("name", nonNull(name));
        values.put("description", nonNull(description));
        values.put("cover", nonNull(cover));
        values.put("video", nonNull(video));
        values.put("gps_lat", gpsLat);
        values.put("gps_lng", gpsLng);
        values.put("gps_radius", gpsRadius);
        values.put("type", nonNull(type));
        values.put("required", required);
        values.put("duration", duration);
        values.put("manual", manual);
        values.put("questions", questions);
        values.put("data", data);
        values.put("gpstime", gpstime);
        values.put("answered", done);
        values.put("uploaded", done);
        // The table is keyed by id alone, so a later download of the same POI replaces every
        // column, including answered, uploaded and any locally saved data.
        return db.insertWithOnConflict(TABLE_POIS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The POI with this id as a model object, or null when it is not stored. questions and data
     * are parsed back from their JSON.
     */
    public Poi loadQuestData(Integer poiId) {
        SQLiteDatabase db = getReadableDatabase();
        // id is the primary key, so at most one row matches; email is not part of this lookup.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_POIS + " WHERE id = ?",
                new String[]{String.valueOf(poiId)});
        Poi poi = null;
        try {
            if (cursor.moveToFirst()) {
                poi = new Poi();
                // getInteger and getDouble give null for SQL NULL, so numeric fields may be null
                // while the text fields are turned into "".
                poi.id = getInteger(cursor, "id");
                poi.name = nonNull(getString(cursor, "name"));
                poi.type = nonNull(getString(cursor, "type"));
                poi.description = nonNull(getString(cursor, "description"));
                poi.cover = nonNull(getString(cursor, "cover"));
                poi.video = nonNull(getString(cursor, "video"));
                poi.gpsLat = getDouble(cursor, "gps_lat");
                poi.gpsLng = getDouble(cursor, "gps_lng");
                poi.gpsRadius = getInteger(cursor, "gps_radius");
                poi.manual = getInteger(cursor, "manual");
                poi.duration = getInteger(cursor, "duration");
                poi.required = getInteger(cursor, "required");

                String questions = getString(cursor, "questions");
                // A NULL or empty column leaves questions as the Poi object's default.
                if (questions != null && !questions.isEmpty()) {
                    // The TypeToken keeps the generic element type, so Gson builds Question
                    // objects instead of maps.
                    Type listType = new TypeToken<ArrayList<Question>>() {}.getType();
                    poi.questions = gson.fromJson(questions, listType);
                }

                String data = getString(cursor, "data");
                if (data != null && !data.isEmpty()) {
                    poi.data = gson.fromJson(data, Data.class);
                }
            }
        } finally {
            cursor.close();
        }
        return poi;
    }

    /**
     * Stores an answer locally: data as JSON, answered, not yet uploaded, and gpstime in seconds
     * parsed from data.gpsTime (GMT). An unparsable time falls back to now.
     */
    public int saveQuestAnswer(Data data, String email) {
        SQLiteDatabase db = getWritableDatabase();

        // Default used when gpsTime is null or cannot be parsed: the current time in whole
        // seconds, e.g. 123456 ms becomes 123.
        long gpstime = System.currentTimeMillis() / 1000L;
        if (data.gpsTime != null) {
            // The pattern and GMT zone must be the ones MainActivity.update formats with; parse
            // gives epoch milliseconds, which are divided down to seconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                gpstime = sdf.parse(data.gpsTime).getTime() / 1000L;
            } catch (ParseException e) {
                Log.e(TAG, e.toString());
            }
        }

        ContentValues values = new ContentValues();
        values.put("data", gson.toJson(data));
        values.put("answered", 1);
        values.put("uploaded", 0);
        values.put("gpstime", gpstime);
        // Matches the POI by data.id and email and returns the number of rows changed; when no
        // such POI is stored it returns 0 and nothing is inserted. uploaded 0 puts the POI into
        // getUploadableQuestItem's result.
        return db.update(TABLE_POIS, values, "id = ? AND email = ?",
                new String[]{String.valueOf(data.id), nonNull(email)});
    }

    /**
     * Unanswered POIs of the event, for the untouched list.
     */
    public Cursor getEventDetailUntouchedList(Integer eventId, String email) {
        return getEventDetailList(eventId, email, 0);
    }

    /**
     * Answered POIs of the event, for the touched list.
     */
    public Cursor getEventDetailTouchedList(Integer eventId, String email) {
        return getEventDetailList(eventId, email, 1);
    }

    /**
     * Unanswered POIs of the event, for proximity checks.
     */
    public Cursor getPoiList(Integer eventId, String email) {
        SQLiteDatabase db = getReadableDatabase();
        // Only unanswered POIs, in id order, so a POI answered through saveQuestAnswer drops out
        // of later results.
        return db.rawQuery("SELECT id, type, gps_lat, gps_lng, gps_radius FROM " + TABLE_POIS
                        + " WHERE event_id = ? AND email = ? AND answered = 0 ORDER BY id",
                new String[]{String.valueOf(eventId), nonNull(email)});
    }

    /**
     * The event's start and finished POIs, answered or not.
     */
    public Cursor getEventStartStopPoints(Integer eventId, String email) {
        SQLiteDatabase db = getReadableDatabase();
        // Answered rows are included with their gpstime, so callers can tell whether the start or
        // finish has been reached.
        return db.rawQuery("SELECT id, type, answered, gpstime FROM " + TABLE_POIS
                        + " WHERE event_id = ? AND email = ? AND (type = ? COLLATE NOCASE OR type = ? COLLATE NOCASE) ORDER BY id",
                new String[]{String.valueOf(eventId), nonNull(email), TYPE_START, TYPE_FINISHED});
    }

    /**
     * Answers of this email saved locally but not yet sent.
     */
    public Cursor getUploadableQuestItem(String email) {
        SQLiteDatabase db = getReadableDatabase();
        // insertPoi stores downloaded answered POIs with uploaded 1, so only answers saved by
        // saveQuestAnswer appear here.
        return db.rawQuery("SELECT id, event_id, data FROM " + TABLE_POIS
                        + " WHERE email = ? AND answered = 1 AND uploaded = 0 AND data IS NOT NULL ORDER BY id",
                new String[]{nonNull(email)});
    }

    /**
     * Called from a Volley callback, so a failure is only logged.
     */
    public void updatePoiUploadStatus(Integer poiId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("uploaded", 1);
            // Matched by id alone; the changed row count is not checked, so an unknown id changes
            // nothing.
            db.update(TABLE_POIS, values, "id = ?", new String[]{String.valueOf(poiId)});
        } catch (SQLException e) {
            Log.e("SQL", e.toString());
        }
    }

    // ---------------------------------------------------------------------------------------
    // No-go zones
    // ---------------------------------------------------------------------------------------

    public long insertNoGo(Integer eventId, String email, String name, String shape) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("email", email);
        values.put("name", name);
        values.put("shape", shape);
        // The key is (event_id, email, name), so a zone with the same name replaces the earlier
        // shape.
        return db.insertWithOnConflict(TABLE_NOGOZONES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Cursor getNoGoZones(Integer eventId, String email) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery("SELECT name, shape FROM " + TABLE_NOGOZONES
                        + " WHERE event_id = ? AND email = ? ORDER BY name",
                new String[]{String.valueOf(eventId), nonNull(email)});
    }

    // ---------------------------------------------------------------------------------------
    // Waypoints
    // ---------------------------------------------------------------------------------------

    /**
     * A periodic position sample without POI or feedback.
     */
    public long saveWayPoint(Integer eventId, String date, Double lat, Double lng, Double speed,
                             Double accuracy, Integer nogozoneStatus) {
        // POI and feedback are passed as null and stored as SQL NULL.
        return saveWayPoint(eventId, date, lat, lng, speed, accuracy, nogozoneStatus, null, null);
    }

    /**
     * Callers do not catch, so a failure is only logged and -1 returned.
     */
    public long saveWayPoint(Integer eventId, String date, Double lat, Double lng, Double speed,
                             Double accuracy, Integer nogozoneStatus, Integer currentPoi, String feedback) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("event_id", eventId);
            values.put("date", date);
            values.put("gps_lat", lat);
            values.put("gps_lng", lng);
            values.put("gps_speed", speed);
            values.put("gps_accuracy", accuracy);
            // A null status is stored as 0, the same as the column default.
            values.put("nogozone_status", nogozoneStatus != null ? nogozoneStatus : 0);
            values.put("event_poi_id", currentPoi);
            values.put("feedback", feedback);
            // insert returns the new row id, or -1 when the insert fails without throwing.
            return db.insert(TABLE_WAYPOINTS, null, values);
        } catch (SQLException e) {
            Log.e("SQL", e.toString());
            return -1;
        }
    }

    /**
     * Every stored waypoint, oldest first.
     */
    public Cursor getUploadableWayPointItem() {
        SQLiteDatabase db = getReadableDatabase();
        // No filter by event or email; the autoincrement id gives insertion order across all
        // accounts.
        return db.rawQuery("SELECT * FROM " + TABLE_WAYPOINTS + " ORDER BY id", null);
    }

    public void deleteWayPoint(Integer id) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(TABLE_WAYPOINTS, "id = ?", new String[]{String.valueOf(id)});
        } catch (SQLException e) {
            Log.e("SQL", e.toString());
        }
    }

    public void deleteAllWayPoints() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // A null where clause deletes every row of the table.
            db.delete(TABLE_WAYPOINTS, null, null);
        } catch (SQLException e) {
            Log.e("SQL", e.toString());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    private Cursor getEventDetailList(Integer eventId, String email, int answered) {
        SQLiteDatabase db = getReadableDatabase();
        // The answered flag is bound as text, but the column's integer affinity converts it, so
        // "1" matches the stored 1.
        return db.rawQuery("SELECT id, event_id, name, type, gps_lat, gps_lng, gps_radius, required, answered, uploaded, gpstime FROM " + TABLE_POIS
                        + " WHERE event_id = ? AND email = ? AND answered = ? ORDER BY id",
                new String[]{String.valueOf(eventId), nonNull(email), String.valueOf(answered)});
    }

    private boolean isPoiTypeAnswered(Integer eventId, String email, String type) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_POIS
                        + " WHERE event_id = ? AND email = ? AND type = ? COLLATE NOCASE AND answered = 1",
                new String[]{String.valueOf(eventId), nonNull(email), type});
        try {
            // COUNT always returns one row; the result is true when at least one POI of this type
            // is answered.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    private long getAnsweredPoiTime(Integer eventId, String email, String type) {
        SQLiteDatabase db = getReadableDatabase();
        long time = 0;
        // If several POIs of the type are answered, the smallest gpstime wins; with none answered
        // the result stays 0.
        Cursor cursor = db.rawQuery("SELECT gpstime FROM " + TABLE_POIS
                        + " WHERE event_id = ? AND email = ? AND type = ? COLLATE NOCASE AND answered = 1 ORDER BY gpstime LIMIT 1",
                new String[]{String.valueOf(eventId), nonNull(email), type});
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                time = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return time;
    }

    private static String nonNull(String value) {
        // Keeps SQL NULL out of text columns and out of rawQuery arguments, where a null argument
        // would throw.
        return value != null ? value : "";
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A column missing from the cursor (index -1) and SQL NULL both give null, so these
        // helpers work with whatever columns a query selected.
        return (index < 0 || cursor.isNull(index)) ? null : cursor.getString(index);
    }

    private static Integer getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? null : cursor.getInt(index);
    }

    private static Double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? null : cursor.getDouble(index);
    }
}
