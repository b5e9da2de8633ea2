/*
 * Receives Firebase Cloud Messaging messages and routes their title and body either to screens
 * already running or to storage for later. A data payload goes out as an in-process "alert"
 * broadcast when the app's process is in the foreground; otherwise it is serialized with Gson and
 * saved under the "Notification" preference key. A notification payload is always broadcast as
 * "alert". isAppInForeground picks between the two data paths by checking process importance, and
 * SharedPrefsManager is initialized on every message before getInstance is called.
 */
package hu.welbetix.legendrally.services;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.activities.MainActivity;
import hu.welbetix.legendrally.model.Notification;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

import java.util.List;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";
    private SharedPrefsManager sharedPrefsManager;

    @Override
    public void onNewToken(String token) {
        // The token is only logged; nothing here stores it or sends it anywhere.
        Log.d(TAG, "Refreshed token: " + token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());


        // Message delivery can start this service while no app UI is running, so initialization
        // runs on every message before the instance is fetched.
        SharedPrefsManager.initialize(getApplicationContext());
        sharedPrefsManager = SharedPrefsManager.getInstance();

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Both branches read the data keys "title" and "body"; the body is passed on under the
            // extra name "message".
            if (isAppInForeground(getApplicationContext())) {
                Intent intent = new Intent("alert");
                intent.putExtra("title", remoteMessage.getData().get("title"));
                intent.putExtra("message", remoteMessage.getData().get("body"));
                // Local broadcasts reach only receivers registered in this process, which is why
                // this path is taken only when the app is in the foreground.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                Notification notification = new Notification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"));
                String notificationString = new Gson().toJson(notification);
                // Only one pending notification is kept: a later background message overwrites the
                // JSON stored by an earlier one.
                sharedPrefsManager.setString("Notification", notificationString);
            }


            scheduleJob();

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Intent intent = new Intent("alert");
            intent.putExtra("title", remoteMessage.getNotification().getTitle());
            intent.putExtra("message", remoteMessage.getNotification().getBody());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title FCM message title received.
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the intent fire only once, and FLAG_ACTIVITY_CLEAR_TOP brings an
        // existing MainActivity to the top instead of stacking another copy.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.logo_trans_512px)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel id that already exists keeps the importance it was first created
            // with, so repeating this on every call leaves an existing channel's settings in
            // place.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // With the fixed id 0, each new notification replaces the one shown before it.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        Log.e(TAG, "sendNotification: SENT!");
    }

    public boolean isAppInForeground(Context context) {
        boolean isInForeground = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
            // The first process whose name equals the package name decides the result; other
            // processes of the app are not checked.
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.processName.equals(context.getPackageName())) {
                    // Only IMPORTANCE_FOREGROUND counts, so visible or service importance levels
                    // give false.
                    isInForeground = processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    break;
                }
            }
        }

        // Stays false when the ActivityManager is unavailable or no process name matches.
        return isInForeground;
    }
}
