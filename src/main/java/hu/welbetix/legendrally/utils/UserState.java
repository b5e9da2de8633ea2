/*
 * Keeps the device's latest position and the current event's points in one process-wide instance,
 * and tells observers when the user enters, leaves or changes point. Location fixes arrive as
 * local broadcasts; the inner receiver passes each one to locationChanged. That method stores the
 * fix, finds a point whose radius contains it by great-circle distance, and notifies observers; on
 * entering a point while the app is not in the foreground, it also posts a notification that opens
 * QuestActivity. updatePoiList must fill the point list from the database before any point can
 * match. closeCurrentEvent records start and finish answers from the stored position and time,
 * then marks the event finished.
 */
package hu.welbetix.legendrally.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.activities.QuestActivity;
import hu.welbetix.legendrally.model.Data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.TimeZone;

public class UserState extends Observable {
    private static UserState _userState;
    private Context mContext;
    private LocationReceiver locationReceiver;

    /**
     * ID of the point whose radius holds the latest fix, or 0 when none does; prevPoi keeps the
     * previous fix's value so that only changes notify observers.
     */
    private Integer currentPoi = 0;
    private Integer prevPoi = 0;
    /**
     * Set only when a point matches and never reset, so it can still hold an earlier point's type
     * while currentPoi is 0.
     */
    private String type;
    /**
     * These starting values stay in place until the first fix, and closeCurrentEvent reports
     * whatever is stored.
     */
    private double lat = 0.1;
    private double lng = 0.1;
    private long date = 1;
    /**
     * Kilometres per hour: the fix's metres per second times 3.6, so 5 m/s is stored as 18.
     */
    private double speed = 0;
    private double accuracy = 0;

    /**
     * Filled by updatePoiList, searched by locationChanged and shrunk by removePoiFromPoiList.
     */
    private List<Poi> poiList = new ArrayList<>();

    private UserState(Context context) {
        mContext = context;

        locationReceiver = new LocationReceiver();
        // Only intents sent through LocalBroadcastManager with this exact action reach the
        // receiver.
        LocalBroadcastManager.getInstance(mContext)
            .registerReceiver(locationReceiver, new IntentFilter("hu.welbetix.legendrally.broadcast"));
    }

    /**
     * The context from the first call is kept for the instance's lifetime; contexts passed on
     * later calls are ignored.
     */
    public static UserState getInstance(Context context) {
        if (_userState == null) {
            _userState = new UserState(context);
        }
        return _userState;
    }

    public Integer getCurrentPoi() {
        return currentPoi;
    }

    public String getType() {
        return type;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public long getDate() {
        return date;
    }

    public double getSpeed() {
        return speed;
    }

    public double getAccuracy() {
        return accuracy;
    }

    /**
     * Replaces the list with rows for this event and email. An empty cursor leaves the list
     * empty. On an exception the list may stay cleared or partly filled, and the error is only
     * logged.
     */
    public void updatePoiList(Integer eventId, String email) {
        DBManager db = DBManager.getInstance();
        try {
            Cursor poiCursor = db.getPoiList(eventId, email);
            // If the query itself throws, the old list is kept, because clearing happens only
            // after the query returns.
            poiList.clear();
            // On an empty cursor, isAfterLast is true after this call, so the loop body never
            // runs.
            poiCursor.moveToFirst();
            while (!poiCursor.isAfterLast()) {
                Poi item = new Poi();
                item.id = poiCursor.getInt(poiCursor.getColumnIndex("id"));
                item.type = poiCursor.getString(poiCursor.getColumnIndex("type"));
                item.lat = poiCursor.getDouble(poiCursor.getColumnIndex("gps_lat"));
                item.lng = poiCursor.getDouble(poiCursor.getColumnIndex("gps_lng"));
                item.radius = poiCursor.getInt(poiCursor.getColumnIndex("gps_radius"));
                poiList.add(item);
                poiCursor.moveToNext();
            }

            if (!poiCursor.isClosed()) {
                poiCursor.close();
            }
        } catch (Exception e) {
            Log.e("SQL", e.toString());
        }
    }

    public void locationChanged(Location location) {
        // Reset on every fix, so a fix outside all radii leaves 0.
        currentPoi = 0;
        lat = location.getLatitude();
        lng = location.getLongitude();
        date = location.getTime();
        speed = 3.6 * location.getSpeed();
        accuracy = location.getAccuracy();
        double distance;
        double lat1;
        double lat2;
        double long1;
        double long2;
        // Every point is checked, and with overlapping radii the last matching point in list order
        // wins.
        for (Poi item : poiList) {
            // Degrees become radians; for two points on the same longitude 0.001 degrees of
            // latitude apart, the formula gives about 6371000 × 0.0000175 ≈ 111 metres.
            lat1 = item.lat * Math.PI / 180.0;
            lat2 = lat * Math.PI / 180.0;
            long1 = lng * Math.PI / 180.0;
            long2 = item.lng * Math.PI / 180.0;
            // great-circle distance in metres (spherical law of cosines)
            distance = 6371000 * Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(long1 - long2));
            // Strict comparison: with radius 50, a distance of 49.9 matches but 50.0 does not.
            if (distance < item.radius) {
                currentPoi = item.id;
                type = item.type;
            }
        }

        // Compares int values because != on two Integer objects compares references. Observers
        // fire on entering, leaving or moving straight between points, but not on repeated fixes
        // inside the same point.
        if (prevPoi.intValue() != currentPoi.intValue()) {
            prevPoi = currentPoi;

            setChanged();
            notifyObservers();
            // The notification is posted only on entering a point, never on leaving, and only
            // while the app is not in the foreground.
            if ((currentPoi != 0) && (!isAppInForeground(mContext))) {
                Intent intent = new Intent(mContext, QuestActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                PendingIntent pendingIntent =
                    PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                Notification notification = new NotificationCompat.Builder(mContext, "ForegroundServiceChannel")
                    .setContentTitle("Figyelem!")
                    .setContentText("Versenypont k\u00f6zel\u00e9be \u00e9rt.")
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .build();
                NotificationManager manager = mContext.getSystemService(NotificationManager.class);
                if (manager != null) {
                    // The fixed ID 321 makes each new notification replace one that is still
                    // shown.
                    manager.notify(321, notification);
                }
            }
        }

    }

    /**
     * Iterator.remove deletes during the walk without a ConcurrentModificationException; every
     * point with the given ID is removed, and a null argument throws when it is unboxed for the
     * comparison.
     */
    public void removePoiFromPoiList(Integer removedPoiId) {
        Iterator<Poi> iter = poiList.iterator();
        while (iter.hasNext()) {
            if (iter.next().id == removedPoiId) {
                iter.remove();
                Log.e("Userstate", "remove item");
            }
        }
    }

    /**
     * Walks the event's start and stop rows: an unanswered start row gets an answer from the
     * stored position and time, and a finished row always gets one and marks the event Finished;
     * rows of other types are skipped.
     */
    public void closeCurrentEvent(Integer eventId, String email) {
        DBManager db = DBManager.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Formatting in GMT keeps the stored time string independent of the device's time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Data dataItem;

        try {
            Cursor cStartStop = db.getEventStartStopPoints(eventId, email);
            cStartStop.moveToFirst();
            while (!cStartStop.isAfterLast()) {

                if (cStartStop.getString(cStartStop.getColumnIndex("type")).equalsIgnoreCase("start")) {
                    if (cStartStop.getInt(cStartStop.getColumnIndex("answered")) == 0) {
                        dataItem = new Data();
                        dataItem.id = cStartStop.getInt(cStartStop.getColumnIndex("id"));
                        dataItem.gpsLat = getLat();
                        dataItem.gpsLng = getLng();
                        dataItem.gpsTime = sdf.format(new Date(getDate()));

                        // This inner catch lets the loop go on to later rows when saving one
                        // answer fails.
                        try {
                            db.saveQuestAnswer(dataItem, email);
                        } catch (Exception e) {
                            Log.e("SQL", e.toString());
                        }

                    }
                } else if (cStartStop.getString(cStartStop.getColumnIndex("type")).equalsIgnoreCase("finished")) {
                    dataItem = new Data();
                    dataItem.id = cStartStop.getInt(cStartStop.getColumnIndex("id"));
                    dataItem.gpsLat = getLat();
                    dataItem.gpsLng = getLng();
                    dataItem.gpsTime = sdf.format(new Date(getDate()));

                    // If saving the answer throws, the event status is not updated and no point is
                    // removed.
                    try {
                        db.saveQuestAnswer(dataItem, email);
                        db.updateEventStatus(eventId, email, "Finished");
                        // Removes the POI the user is in now, not the row's own ID, and only once
                        // the answer and status are saved.
                        removePoiFromPoiList(getCurrentPoi());
                    } catch (Exception e) {
                        Log.e("SQL", e.toString());
                    }
                }
                cStartStop.moveToNext();
            }

            if (!cStartStop.isClosed()) {
                cStartStop.close();
            }

        } catch (Exception e) {
            Log.e("SQL", e.toString());
        }
    }

    /**
     * Finds this app's process by package name, and the first match decides; it returns true only
     * for IMPORTANCE_FOREGROUND, and false when no process matches or the service is unavailable.
     */
    public boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                if (appProcess.processName.equals(context.getPackageName())) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    private class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without this Location extra are ignored.
            Location location = intent.getParcelableExtra("hu.welbetix.legendrally.location");
            if (location != null) {
                // Returns the instance that registered this receiver, so the context passed here
                // is not stored.
                UserState userState = UserState.getInstance(context);

                userState.locationChanged(location);
            }
        }
    }

    /**
     * One row of the point query; radius is in metres, as it is compared with the distance
     * computed in locationChanged.
     */
    class Poi {
        int id;
        String type;
        double lat;
        double lng;
        int radius;
    }
}
