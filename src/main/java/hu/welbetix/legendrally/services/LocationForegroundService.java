/*
 * Keeps a foreground service alive that streams high-accuracy location fixes and rebroadcasts each
 * one inside the app process. onCreate prepares the fused location client, the callback and the
 * notification channel. onStartCommand then promotes the service to the foreground and registers
 * the callback, and onDestroy unregisters it. The callback is state shared between those steps, so
 * it must exist before requestLocationUpdates runs. Receivers register for ACTION_BROADCAST with
 * LocalBroadcastManager and read the Location from EXTRA_LOCATION.
 */
package hu.welbetix.legendrally.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import hu.welbetix.legendrally.R;

public class LocationForegroundService extends Service {

    private static final String TAG = "LocationForegroundService";
    private static final int NOTIFICATION_ID = 123;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private static final String CHANNEL_ID = "ForegroundServiceChannel";
    /**
     * These are public so in-app receivers can register for the same action string and read the
     * Location back out under the same key.
     */
    public static final String ACTION_BROADCAST = "hu.welbetix.legendrally.broadcast";
    public static final String EXTRA_LOCATION = "hu.welbetix.legendrally.location";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // The callback is built once and kept in a field so removeLocationUpdates in onDestroy can
        // unregister the exact instance that was registered.
        createLocationCallback();
        // On Android 8.0 and later the channel must exist before startForeground posts a
        // notification on it, so it is created once here rather than on every start.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "Service started!!!");
        Notification notification = createNotification();
        // The service is moved to the foreground before location updates are requested, and
        // NOTIFICATION_ID identifies the notification it keeps showing.
        startForeground(NOTIFICATION_ID, notification);
        // Each start command calls this again with the same callback, and the fused client
        // replaces an earlier request made with that callback instead of adding a second one. The
        // intent is never read, so a sticky restart with a null intent behaves the same way.
        requestLocationUpdates();

        // Restart the service if it's killed due to low memory
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first keeps the callback from broadcasting after the service is torn down.
        removeLocationUpdates();
        Log.e(TAG, "Service stopped!!!");
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        stopSelf();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; older versions post the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    private Notification createNotification() {
        // Create and return the foreground service notification
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("GPS aktív")
                .setContentText("A program helyes működéséhez folyamatosan fut a helymeghatározás a háttérben.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();
    }

    private void createLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Each result yields only its most recent fix, so earlier fixes batched in the
                // same result are not broadcast.
                if (locationResult != null) {
                    Location location = locationResult.getLastLocation();
                    Log.e(TAG, "Latitude: " + location.getLatitude() + ", Longitude: " + location.getLongitude());
                    // Broadcast the location locally
                    Intent intent = new Intent(ACTION_BROADCAST);
                    intent.putExtra(EXTRA_LOCATION, location);
                    // The Location travels as a Parcelable extra and reaches only receivers
                    // registered with LocalBroadcastManager in this process.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }
        };
    }

    private void requestLocationUpdates() {
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(2000)
                .setFastestInterval(1000);

        try {
            // With a null Looper the callback runs on the calling thread's looper, which is the
            // main thread here because onStartCommand calls this method.
            fusedLocationClient.requestLocationUpdates(
                    locationRequest,
                    locationCallback,
                    null /* Looper */
            );
        } catch (SecurityException e) {
            // This may occur if the user has revoked location permissions.
            Log.e(TAG, "Error requesting location updates: " + e.getMessage());
        }
    }

    private void removeLocationUpdates() {
        // Only the request tied to this callback instance is removed.
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }
}
