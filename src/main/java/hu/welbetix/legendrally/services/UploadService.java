/*
 * Uploads locally stored quest results and recorded waypoints to the backend, then reschedules
 * itself with AlarmManager. onStartCommand does all the work: when the "runUploadService"
 * preference is set and a network is available, it walks two database cursors and enqueues one
 * Volley POST per row through RequestQueueManager. Success listeners update the database later: a
 * POI row is marked as uploaded and an UPDATE_DATABASE broadcast is sent, while a waypoint row is
 * deleted. onDestroy reads the runService flag set during onStartCommand to decide whether to arm
 * the next run a minute later, so clearing the preference ends the cycle.
 */
package hu.welbetix.legendrally.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import hu.welbetix.legendrally.model.Data;
import hu.welbetix.legendrally.model.ErrorResponse;
import hu.welbetix.legendrally.model.UploadResponse;
import hu.welbetix.legendrally.model.WayPointRequest;
import hu.welbetix.legendrally.model.WayPointResponse;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.GsonRequest;
import hu.welbetix.legendrally.utils.InternetConnectivity;
import hu.welbetix.legendrally.utils.RequestQueueManager;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

import java.io.UnsupportedEncodingException;

public class UploadService extends IntentService {
    DBManager dbManager;
    SharedPrefsManager sharedPrefsManager;
    /**
     * Written in onStartCommand and read in onDestroy, linking one run's preference check to
     * whether the next run is scheduled.
     */
    boolean runService = false;
    private final String TAG = "UploadService";

    public UploadService() {
        super("UploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialization must come before getInstance, and onCreate runs before onStartCommand, so
        // the manager is ready when the preferences are read.
        SharedPrefsManager.initialize(getApplicationContext());
        sharedPrefsManager = SharedPrefsManager.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Defaults to false, so without the preference the service uploads nothing and does not
        // reschedule itself.
        runService = sharedPrefsManager.getBoolean("runUploadService", false);

        if(runService) {
            Log.e("Upload Service", "Run");
            String deviceID = sharedPrefsManager.getString("deviceId");
            Integer eventId = sharedPrefsManager.getInt("eventId", 0);
            String email = sharedPrefsManager.getString("email", "");

            final Context context = getApplicationContext();

            // Check network
            if (InternetConnectivity.isNetworkAvailable(context)) {

                dbManager = DBManager.getInstance();
                Gson gson = new Gson();

                RequestQueueManager requestQueueManager = RequestQueueManager.getInstance(getApplicationContext());

                // POI rows are filtered by the stored email; the waypoint query below takes no
                // email.
                Cursor poiCursor = dbManager.getUploadableQuestItem(email);

                // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop body
                // never runs.
                poiCursor.moveToFirst();

                while (!poiCursor.isAfterLast()) {
                    // The "data" column holds the JSON request body; its id selects the endpoint
                    // and the whole Data object is posted.
                    String jsonString = poiCursor.getString(poiCursor.getColumnIndex("data"));
                    Data uploadData = gson.fromJson(jsonString, Data.class);
                    String URL = "https://api.backend.example/api/v2/event/poi/" + uploadData.id + "?deviceid=" + deviceID;
                    // Requests are only queued here; their listeners run when Volley delivers the
                    // responses, possibly after stopSelf, and they reach the database through the
                    // dbManager field.
                    GsonRequest<UploadResponse> poiRequest = new GsonRequest<UploadResponse>(Request.Method.POST,
                            URL, UploadResponse.class, null, uploadData,
                            new Response.Listener<UploadResponse>() {
                                @Override
                                public void onResponse(UploadResponse response) {
                                    // A zero eventPoiId leaves the row unmarked, so the next run
                                    // picks it up and sends it again.
                                    if(response.eventPoiId != 0){
                                        dbManager.updatePoiUploadStatus(response.eventPoiId);
                                        Intent updateDatabaseIntent = new Intent("hu.welbetix.legendrally.UPDATE_DATABASE");
                                        updateDatabaseIntent.putExtra("updateRaceTimer", false);
                                        // Sent with Context.sendBroadcast, so receivers must
                                        // register for this action with the system rather than
                                        // with LocalBroadcastManager.
                                        sendBroadcast(updateDatabaseIntent);
                                    }
                                    Log.e("QuestUpload", "Success");
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Gson gson = new Gson();
                                    ErrorResponse resp = new ErrorResponse();
                                    try {
                                        // A failure without an HTTP response leaves
                                        // networkResponse null, and dereferencing it here throws a
                                        // NullPointerException that the outer catch logs.
                                        String responseCode = String.valueOf(error.networkResponse.statusCode);
                                        // Check for error
                                        if (error.networkResponse.data != null) {
                                            try {
                                                //Convert byte array to String
                                                String responseBody = new String(error.networkResponse.data, "UTF-8");
                                                // If decoding or parsing fails, resp keeps the empty
                                                // ErrorResponse created above, and its error field
                                                // is what gets logged.
                                                resp = gson.fromJson(responseBody, ErrorResponse.class);
                                            } catch (UnsupportedEncodingException e1) {
                                                e1.printStackTrace();
                                            } catch (JsonSyntaxException e1) {
                                                e1.printStackTrace();
                                            }
                                            // The HTTP status code is used as the log tag and the
                                            // server's error text as the message.
                                            Log.e(responseCode, resp.error);
                                        }
                                    }catch (NullPointerException error1){
                                        Log.e(TAG, error1.getMessage());
                                    }

                                }
                            });
                    requestQueueManager.getRequestQueue().add(poiRequest);
                    poiCursor.moveToNext();
                }
                if(!poiCursor.isClosed()) {
                    // The queued requests hold the parsed Data objects rather than the cursor, so
                    // it can be closed before they run.
                    poiCursor.close();
                }


                // Every uploadable waypoint row is sent, whatever event or user it belongs to.
                Cursor wayPointCursor = dbManager.getUploadableWayPointItem();

                wayPointCursor.moveToFirst();

                while(!wayPointCursor.isAfterLast()){
                    WayPointRequest wayPointRequest = new WayPointRequest();
                    wayPointRequest.setTime(wayPointCursor.getString(wayPointCursor.getColumnIndex("date")));
                    wayPointRequest.setLat(wayPointCursor.getDouble(wayPointCursor.getColumnIndex("gps_lat")));
                    wayPointRequest.setLng(wayPointCursor.getDouble(wayPointCursor.getColumnIndex("gps_lng")));
                    wayPointRequest.setSpeed(wayPointCursor.getDouble(wayPointCursor.getColumnIndex("gps_speed")));
                    wayPointRequest.setAccuracy(wayPointCursor.getDouble(wayPointCursor.getColumnIndex("gps_accuracy")));
                    wayPointRequest.setEventPoiId(wayPointCursor.getInt(wayPointCursor.getColumnIndex("event_poi_id")));
                    wayPointRequest.setNoGoZoneStatus(wayPointCursor.getInt(wayPointCursor.getColumnIndex("nogozone_status")));
                    wayPointRequest.setFeedback(wayPointCursor.getString(wayPointCursor.getColumnIndex("feedback")));

                    // Copied into a final local so the success listener deletes exactly the row
                    // this request was built from.
                    final Integer wayPointId = wayPointCursor.getInt(wayPointCursor.getColumnIndex("id"));
                    Integer rowEventId = wayPointCursor.getInt(wayPointCursor.getColumnIndex("event_id"));

                    // The event id comes from each row, not from the "eventId" preference, so
                    // waypoints from several events can go out in one run.
                    String URL = "https://api.backend.example/api/v2/event/" + rowEventId + "/waypoint?deviceid=" + deviceID;
                    GsonRequest<WayPointResponse> wayPointUpload = new GsonRequest<WayPointResponse>(Request.Method.POST,
                            URL, WayPointResponse.class, null, wayPointRequest,
                            new Response.Listener<WayPointResponse>() {
                                @Override
                                public void onResponse(WayPointResponse response) {
                                    // A row is deleted only when the server returns a non-empty
                                    // created value; otherwise it stays stored and is sent again
                                    // next run.
                                    if(!response.created.isEmpty()) {
                                        dbManager.deleteWayPoint(wayPointId);
                                        Log.e("WayPointUpload", "Success");
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Gson gson = new Gson();
                                    ErrorResponse resp = new ErrorResponse();
                                    try {
                                        String responseCode = String.valueOf(error.networkResponse.statusCode);
                                        // Check for error
                                        if (error.networkResponse.data!=null) {
                                            try {
                                                //Convert byte array to String
                                                String responseBody = new String(error.networkResponse.data, "UTF-8");
                                                // Same handling as the POI error listener: status
                                                // code as tag, parsed error text as message, and a
                                                // missing response caught as NullPointerException.
                                                resp = gson.fromJson(responseBody, ErrorResponse.class);
                                            } catch (UnsupportedEncodingException e1) {
                                                e1.printStackTrace();
                                            } catch (JsonSyntaxException e1) {
                                                e1.printStackTrace();
                                            }
                                            Log.e(responseCode, resp.error);
                                        }
                                    }catch (NullPointerException error1){
                                        Log.e(TAG, error1.getMessage());
                                    }

                                }
                            });
                    requestQueueManager.getRequestQueue().add(wayPointUpload);
                    wayPointCursor.moveToNext();
                }
                if(!wayPointCursor.isClosed()){
                    wayPointCursor.close();
                }
            }

        }





        // This run ends right after the requests are queued; nothing here cancels the queued
        // requests.
        stopSelf();
        return Service.START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e(TAG, "onHandleIntent");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        // Holds the value read by the most recent onStartCommand.
        if(runService) {
            Intent serviceIntent = new Intent(this, UploadService.class);
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
            // RTC_WAKEUP fires at wall-clock time now plus 60000 ms and can wake the device; an
            // alarm with an equal PendingIntent replaces any earlier one, so at most one restart
            // is pending.
            alarmService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, pendingIntent);
        }
    }
}
