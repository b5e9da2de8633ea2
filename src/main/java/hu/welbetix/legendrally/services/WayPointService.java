/*
 * Records the current position as a waypoint, warns about disabled GPS, no-go zones and speeding,
 * then reschedules itself every 10 seconds with AlarmManager. Each run reads the latest fix from
 * UserState and goes on only when "runWayPointService" and "collectWaypoint" are set and an event
 * id is stored. The last saved coordinates are kept in preferences as gpsLat and gpsLng, and a new
 * waypoint is saved only when both coordinates differ from them. The no-go zone check yields the
 * status saved with the waypoint, and an "overSpeed" counter in preferences lasts across runs so
 * the event's speed tolerance can be applied.
 */
package hu.welbetix.legendrally.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.util.Log;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.LocaleHelper;
import hu.welbetix.legendrally.utils.Messaging;
import hu.welbetix.legendrally.utils.NoGoZones;
import hu.welbetix.legendrally.utils.Point;
import hu.welbetix.legendrally.utils.SharedPrefsManager;
import hu.welbetix.legendrally.utils.UserState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WayPointService extends IntentService {
    SharedPrefsManager sharedPrefsManager;
    LocationManager manager;
    Messaging messaging;
    boolean runService = false;
    private final String TAG = "WayPointService";

    public WayPointService() {
        super("WayPointService");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // getString calls for the notification texts resolve against the context returned by
        // LocaleHelper.onAttach.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPrefsManager.initialize(getApplicationContext());
        sharedPrefsManager = SharedPrefsManager.getInstance();
        messaging = Messaging.getInstance(getApplicationContext());
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        runService = sharedPrefsManager.getBoolean("runWayPointService", false);

        if (runService) {
            Log.e(TAG, "Run");
            NoGoZones noGoZones = NoGoZones.getInstance(getApplicationContext());
            DBManager dbManager = DBManager.getInstance();

            Integer eventId = sharedPrefsManager.getInt("eventId", 0);
            String email = sharedPrefsManager.getString("email", "");
            Cursor result;
            Cursor eventCursor;

            // This warning is sent on every run while the GPS provider is off, even when no event
            // is stored or collection is disabled.
            boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!gpsEnabled) {
                messaging.sendNotification(getString(R.string.attention), getString(R.string.msg_no_gps));
            }

            // 0 is the default when no event is stored, and it skips collection together with all
            // zone and speed checks.
            if (eventId != 0) {
                boolean waypointCollectionAllowed = sharedPrefsManager.getBoolean("collectWaypoint", false);

                if (waypointCollectionAllowed) {

                    SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    // Timestamps are formatted in GMT, so the saved string does not depend on the
                    // device's time zone.
                    timeStampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                    UserState userState = UserState.getInstance(getApplicationContext());
                    Double lat = userState.getLat();
                    Double lng = userState.getLng();
                    long date = userState.getDate();
                    Double speed = userState.getSpeed();
                    Double accuracy = userState.getAccuracy();

                    // Coordinates are compared as floats because that is how they were saved.
                    // Example: with a last saved fix of (47.5, 19.0), a fix of (47.5, 19.1) is
                    // skipped because the latitude is unchanged, while (47.6, 19.1) is saved.
                    if (lat != 0.1 && lng != 0.1 && lat.floatValue() != sharedPrefsManager.getFloat("gpsLat", 0f) && lng.floatValue() != sharedPrefsManager.getFloat("gpsLng", 0f)) {

                        // With no zone rows the loop is skipped, the status stays 0 and
                        // prevNoGoZoneStatus is left unchanged.
                        result = dbManager.getNoGoZones(eventId, email);
                        result.moveToFirst();
                        Point point = new Point(lat.floatValue(), lng.floatValue());
                        int nogozoneStatus = 0;
                        while (!result.isAfterLast()) {
                            // Each shape row is added to the shared NoGoZones instance before
                            // checkInside runs for that row.
                            noGoZones.addPolygon(result.getString(result.getColumnIndex("shape")));
                            // nogozoneStatus, and with it prevNoGoZoneStatus, stays 1 once any
                            // zone contains the point. One notification is sent for each
                            // containing zone.
                            if (noGoZones.checkInside(point) > 0) {
                                messaging.sendNotification(getString(R.string.attention), getString(R.string.msg_nogozone));
                                sharedPrefsManager.setBoolean("prevNoGoZoneStatus", true);
                                Log.e(TAG, "Inside");
                                nogozoneStatus = 1;
                            } else {
                                sharedPrefsManager.setBoolean("prevNoGoZoneStatus", nogozoneStatus == 1);
                                Log.e(TAG, "Outside");
                            }
                            result.moveToNext();
                        }
                        if (!result.isClosed()) {
                            result.close();
                        }
                        eventCursor = dbManager.getEvent(eventId, email);
                        eventCursor.moveToFirst();
                        while (!eventCursor.isAfterLast()) {
                            // A NULL speed_limit turns the speed check off for that event row.
                            Integer speed_limit = eventCursor.isNull(eventCursor.getColumnIndex("speed_limit")) ? null : eventCursor.getInt(eventCursor.getColumnIndex("speed_limit"));
                            Integer speed_tolerance = eventCursor.getInt(eventCursor.getColumnIndex("speed_tolerance"));
                            if (speed_limit != null && speed_tolerance != null && speed > speed_limit) {
                                // Example with tolerance 2: the first two over-limit runs store 1
                                // and 2, and the third reaches 3 > 2, sends the warning and resets
                                // the counter to 0. Runs under the limit leave the counter
                                // unchanged.
                                int speedCounter = sharedPrefsManager.getInt("overSpeed", 0);
                                speedCounter += 1;
                                if (speedCounter > speed_tolerance) {
                                    messaging.sendNotification(getString(R.string.attention), getString(R.string.msg_overspeed));
                                    sharedPrefsManager.setInt("overSpeed", 0);
                                } else {
                                    sharedPrefsManager.setInt("overSpeed", speedCounter);
                                }
                            }
                            eventCursor.moveToNext();
                        }
                        if (!eventCursor.isClosed()) {
                            eventCursor.close();
                        }

                        // The waypoint is saved with its zone status, and gpsLat and gpsLng are
                        // updated afterwards so the next run compares against this fix.
                        dbManager.saveWayPoint(eventId, timeStampFormat.format(new Date(date)), lat, lng, speed, accuracy, nogozoneStatus);
                        sharedPrefsManager.setFloat("gpsLat", lat.floatValue());
                        sharedPrefsManager.setFloat("gpsLng", lng.floatValue());
                    }
                }
            }
        }
        // Each run ends here, and onDestroy then decides whether another run is scheduled.
        stopSelf();
        return Service.START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        if (runService) {
            Intent serviceIntent = new Intent(this, WayPointService.class);
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
            // RTC_WAKEUP fires 10000 ms after the current wall-clock time and can wake the device;
            // an alarm with an equal PendingIntent replaces any earlier one.
            alarmService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, pendingIntent);
        }
    }
}
