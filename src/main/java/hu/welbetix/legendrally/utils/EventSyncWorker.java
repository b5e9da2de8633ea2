/*
 * Fetches the server's event list for this device and compares it with the events stored locally
 * for the saved email. It records the active event id in shared preferences and reloads the user's
 * POI list. It then queues one download per event that is missing locally or whose statuses call
 * for a refresh. Each download replaces that event's local event, POI and no-go zone rows, then
 * broadcasts "UpdateEventList". The dbManager field is set in doWork and read by the download
 * callbacks, so downloadEvent's requests must only run after doWork on the same instance.
 */
package hu.welbetix.legendrally.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import hu.welbetix.legendrally.model.ErrorResponse;
import hu.welbetix.legendrally.model.EventResponse;
import hu.welbetix.legendrally.model.Poi;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class EventSyncWorker extends Worker {
    private static final String TAG = "EventSyncWorker";

    /**
     * Assigned in doWork and read by the download callbacks built in downloadEvent; those
     * callbacks depend on doWork having run first.
     */
    private DBManager dbManager = null;

    public EventSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.e(TAG, "Executed...!");

        dbManager = DBManager.getInstance();

        SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();

        // Both default to an empty string when unset; the email scopes every local event, POI and
        // no-go zone row read or written here.
        final String deviceId = sharedPrefsManager.getString("deviceId", "");
        final String email = sharedPrefsManager.getString("email", "");

        String url = "https://rally-api.example/api/v2/events?deviceid=" + deviceId;
        Response.Listener<EventResponse[]> responseListener = new Response.Listener<EventResponse[]>() {
            @Override
            public void onResponse(EventResponse[] data) {
                // Maps event id to its status list. Duplicate ids make toMap throw
                // IllegalStateException; a missing userStatus counts as an empty list.
                Map<Integer, ArrayList<String>> eventMap = Arrays.asList(data).stream()
                        .collect(Collectors.toMap(e -> e.id,
                                e -> e.userStatus != null ? e.userStatus : new ArrayList<String>()
                        ));

                // dbEvents maps a local event id to its stored status text; needSync collects the
                // ids to download.
                HashMap<Integer, String> dbEvents = new HashMap<>();
                ArrayList<Integer> needSync = new ArrayList<>();

                // A database failure is only logged. Whatever rows were read before it are kept,
                // and server events not read count as missing, so they get downloaded.
                try {
                    Cursor res = dbManager.getEventList(email);
                    // On an empty cursor isAfterLast is already true, so the loop body never runs
                    // and dbEvents stays empty.
                    res.moveToFirst();
                    while (!res.isAfterLast()) {
                        dbEvents.put(res.getInt(res.getColumnIndex("id")), res.getString(res.getColumnIndex("status")));
                        res.moveToNext();
                    }
                    if (!res.isClosed()) {
                        res.close();
                    }
                } catch (Exception e) {
                    Log.e("SQL", e.toString());
                }

                // Cleared before the scan so the later getInt falls back to 0 when no event
                // qualifies. If several qualify, the one visited last in map iteration wins.
                sharedPrefsManager.removeKey("eventId");

                for (Map.Entry<Integer, ArrayList<String>> eventObject : eventMap.entrySet()) {
                    ArrayList<String> status = eventObject.getValue();

                    // An event is active when it has "registration" but not "finished"; for
                    // example ["registration"] qualifies and ["registration","finished"] does not.
                    if (status.indexOf("registration") != -1 && status.indexOf("finished") == -1) {
                        sharedPrefsManager.setInt("eventId", eventObject.getKey());
                        Log.e(TAG, "The active race is: " + eventObject.getKey().toString());
                    }

                    if (!dbEvents.containsKey(eventObject.getKey())) {
                        needSync.add(eventObject.getKey());
                    } else {
                        String myStatus = dbEvents.get(eventObject.getKey());
                        // A known event is downloaded again only when the server lists "shoped"
                        // without "registration" or "finished" and the local status is Registered,
                        // Started or Finished. For example, server ["shoped"] with local "Started"
                        // is queued, and with local "Shopped" it is not.
                        if (status.indexOf("shoped") != -1 && status.indexOf("registration") == -1 && status.indexOf("finished") == -1 && (myStatus.equalsIgnoreCase("Registered") || myStatus.equalsIgnoreCase("Started") || myStatus.equalsIgnoreCase("Finished"))) {
                            needSync.add(eventObject.getKey());
                        }
                    }
                }
                // 0 here means no active event was found.
                Integer eventId = sharedPrefsManager.getInt("eventId", 0);
                UserState userState = UserState.getInstance(getApplicationContext());

                // With nothing to sync, the POI list is loaded from the database at once.
                // Otherwise it is loaded here only when the active event is not queued, because
                // downloadEvent reloads it after rewriting that event's rows.
                if (needSync.isEmpty()) {
                    Log.e(TAG, "All events are synced");
                    userState.updatePoiList(eventId, email);
                    Log.e(TAG, "Load events pois into userState");
                } else {
                    Log.e(TAG, "Events for sync: " + needSync.stream()
                            .map(d -> d.toString())
                            .collect(Collectors.joining(", ")));
                    if (needSync.indexOf(eventId) == -1) {
                        userState.updatePoiList(eventId, email);
                    }
                    Log.e(TAG, "Load events pois into userState");
                }
                // Called in both branches; an empty list queues nothing.
                queueDownloads(needSync);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Gson gson = new Gson();
                ErrorResponse response = new ErrorResponse();
                String message = "";

                // With no HTTP response at all, the fixed message is logged. With a body that
                // fails to parse or has no error text, the message stays empty.
                if (error.networkResponse != null) {
                    if (error.networkResponse.data != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "UTF-8");
                            response = gson.fromJson(responseBody, ErrorResponse.class);
                            // When the body parses but has no error field, the message stays
                            // empty.
                            message = response != null && response.error != null ? response.error : message;
                            Log.e(String.valueOf(error.networkResponse.statusCode), message);
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        } catch (JsonSyntaxException e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    message = "Hálózati hiba!";
                }

                Log.e(TAG, message);
            }
        };
        GsonRequest<EventResponse[]> eventsRequest = new GsonRequest<EventResponse[]>(
                url,
                EventResponse[].class,
                null,
                responseListener,
                errorListener
        );

        // The request is only queued. doWork reports success without waiting for it, and both
        // listeners run later through Volley's callbacks.
        RequestQueueManager.getInstance(getApplicationContext()).getRequestQueue().add(eventsRequest);
        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }

    /**
     * Each id gets its own independent request on the shared queue.
     */
    public void queueDownloads(ArrayList<Integer> needSync) {
        RequestQueueManager rqManager = RequestQueueManager.getInstance(getApplicationContext());
        if (!needSync.isEmpty()) {
            for (Integer eventId : needSync) {
                rqManager.getRequestQueue().add(downloadEvent(eventId));
            }
        }
    }

    /**
     * Builds a request for one event's full data but does not queue it. On success it deletes and
     * rewrites that event's local rows for the saved email.
     */
    public GsonRequest<EventResponse> downloadEvent(Integer eventId) {
        SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();

        final String deviceId = sharedPrefsManager.getString("deviceId", "");
        final String email = sharedPrefsManager.getString("email", "");

        String url = "https://rally-api.example/api/v2/event/" + eventId.toString() + "?deviceid=" + deviceId;
        Response.Listener<EventResponse> responseListener = new Response.Listener<EventResponse>() {
            @Override
            public void onResponse(EventResponse data) {
                // Without a POI list nothing is written, but the update broadcast and the success
                // log still happen below.
                if (data.pois != null) {

                    // Adat feltöltése
                    try {
                        // The old rows go first so that a repeated download does not leave
                        // duplicate POIs or zones.
                        dbManager.deleteEventData(eventId, email);

                        // A missing speed limit stays null (no speed check); a missing tolerance
                        // is stored as 0.
                        Integer speedLimit = null;
                        Integer speedTolerance = 0;
                        String status = null;
                        if (data.speedLimit != null) {
                            speedLimit = data.speedLimit.intValue();
                        }
                        if (data.speedTolerance != null) {
                            speedTolerance = data.speedTolerance.intValue();
                        }
                        if (data.userStatus != null) {
                            // Statuses are stored as one comma-joined string, so
                            // ["registration","finished"] becomes "registration,finished".
                            status = String.join(",", data.userStatus);
                        }
                        // Events of type "shop", matched ignoring case, start locally as
                        // "Shopped"; every other type starts as "Registered".
                        String myStatus = "Registered";
                        if (data.type.equalsIgnoreCase("shop")) {
                            myStatus = "Shopped";
                        }
                        dbManager.insertEvent(data.id, email, data.name, data.description, data.type, data.start, data.end, speedLimit, speedTolerance, data.duration, data.cover, data.bg, data.theme, status, data.registrationSecret, myStatus);
                        Gson gson = new Gson();

                        for (Poi poi : data.pois) {

                            // gpsTime is in epoch seconds and stays 0 when there is no answer data
                            // or the time cannot be parsed. done becomes 1 whenever answer data
                            // exists, even if parsing fails.
                            long gpsTime = 0L;
                            Integer done = 0;

                            if (poi.data != null) {

                                // Parsed in GMT, the zone the answers are sent in.
                                SimpleDateFormat sdf_s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                sdf_s.setTimeZone(TimeZone.getTimeZone("GMT"));

                                try {
                                    if (poi.data.gpsTime != null) {
                                        // gpsTime is preferred over created. Dividing milliseconds
                                        // by 1000 gives seconds: "1970-01-01 00:01:40" parses to
                                        // 100000 ms, which is stored as 100.
                                        gpsTime = sdf_s.parse(poi.data.gpsTime).getTime() / 1000L;
                                    } else if (poi.data.created != null) {
                                        gpsTime = sdf_s.parse(poi.data.created).getTime() / 1000L;
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                done = 1;
                            }

                            String questions = null;

                            if (poi.questions != null) {
                                // Questions and answer data are stored as JSON text and stay null
                                // when absent.
                                questions = gson.toJson(poi.questions);
                            }

                            String poiData = null;

                            if (poi.data != null) {
                                poiData = gson.toJson(poi.data);
                            }

                            // A missing duration or manual flag is stored as 0.
                            Integer duration = 0;
                            Integer manual = 0;

                            if (poi.duration != null) {
                                duration = poi.duration.intValue();
                            }
                            if (poi.manual != null) {
                                manual = poi.manual.intValue();
                            }

                            dbManager.insertPoi(poi.id, eventId, email, poi.name, poi.description, poi.cover, poi.video, poi.gpsLat, poi.gpsLng, poi.gpsRadius, poi.type, poi.required, duration, manual, questions, poiData, gpsTime, done);
                        }
                        // Each of the three zones is stored under its fixed key, and only when it
                        // is present.
                        if (data.noGoZones != null) {
                            if (data.noGoZones.ngz1 != null) {
                                dbManager.insertNoGo(eventId, email, "ngz1", gson.toJson(data.noGoZones.ngz1));
                            }
                            if (data.noGoZones.ngz2 != null) {
                                dbManager.insertNoGo(eventId, email, "ngz2", gson.toJson(data.noGoZones.ngz2));
                            }
                            if (data.noGoZones.ngz3 != null) {
                                dbManager.insertNoGo(eventId, email, "ngz3", gson.toJson(data.noGoZones.ngz3));
                            }
                        }
                        // Runs after every insert for the event, so it sees the complete rewritten
                        // data.
                        dbManager.fixEventStatus(eventId, email);
                        Integer actualId = sharedPrefsManager.getInt("eventId", 0);
                        UserState userState = UserState.getInstance(getApplicationContext());

                        // The active id is read again now, so the POI list reloads only when this
                        // download is the event that is active at this moment.
                        if (eventId.equals(actualId)) {
                            userState.updatePoiList(eventId, email);
                            Log.e(TAG, "Load events pois into userState");
                        }
                    } catch (Exception e) {
                        // The exception is only logged; rows already deleted or inserted before it
                        // stay as they are.
                        Log.e("SQL", e.toString());
                    }
                }
                // Sent after every successful response, including one without POIs, so listeners
                // can refresh the event list.
                Intent intent = new Intent("UpdateEventList");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                Log.e(TAG, "Download success: " + eventId.toString());
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Gson gson = new Gson();
                ErrorResponse response = new ErrorResponse();
                String message = "";

                // Unlike the list request's listener, nothing at all is logged when there is no
                // HTTP response.
                if (error.networkResponse != null) {
                    if (error.networkResponse.data != null) {
                        try {
                            String responseBody = new String(error.networkResponse.data, "UTF-8");
                            response = gson.fromJson(responseBody, ErrorResponse.class);
                            message = response != null && response.error != null ? response.error : message;
                            Log.e(String.valueOf(error.networkResponse.statusCode), message);
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        } catch (JsonSyntaxException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        };
        return new GsonRequest<EventResponse>(
                url,
                EventResponse.class,
                null,
                responseListener,
                errorListener
        );
    }

}
