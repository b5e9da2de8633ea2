/*
 * Delivers a title and message to the user through one shared instance. While the app's process is
 * in the foreground, it sends a local "alert" broadcast carrying the title and message. Otherwise
 * it posts a system notification that opens MainActivity and stores the message as JSON under
 * "Notification" in shared preferences. The notification channel is set up once, when the instance
 * is built.
 */
package hu.welbetix.legendrally.utils;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.activities.MainActivity;
import hu.welbetix.legendrally.model.Notification;

public class Messaging {
    private static final int NOTIFICATION_ID = 123;
    /**
     * Built from the first context passed to getInstance and kept for the life of the process.
     */
    private static Messaging _messaging = null;

    private Context mContext = null;
    private String mChannelId = null;

    private NotificationManager notificationManager = null;
    private SharedPrefsManager sharedPrefsManager = null;

    private Messaging(Context context) {
        mContext = context;
        mChannelId = mContext.getString(R.string.default_notification_channel_id);
        sharedPrefsManager = SharedPrefsManager.getInstance();
        createNotificationChannel();
    }

    /**
     * Not synchronized; later contexts are ignored once the instance exists.
     */
    public static Messaging getInstance(Context context) {
        if (_messaging == null) {
            _messaging = new Messaging(context);
        }
        return _messaging;
    }

    private void createNotificationChannel() {
        // Assigned before the version check, so sendNotification can use it on every API level.
        notificationManager = mContext.getSystemService(NotificationManager.class);
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(mChannelId, "Channel human readable title", importance);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // Finds this app's process by package name. The result is false when the process is
            // not listed or the manager is null.
            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
                if (appProcess.processName.equals(mContext.getPackageName())) {
                    return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public void sendNotification(String title, String content) {
        if (isAppInForeground()) {
            Intent nIntent = new Intent("alert");
            nIntent.putExtra("title", title);
            nIntent.putExtra("message", content);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(nIntent);
        } else {
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets the intent be used once. FLAG_IMMUTABLE is required for pending
            // intents on newer Android versions.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(mContext, mChannelId)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            // Id 0 is used on every call, so a new notification replaces any earlier one still
            // showing.
            notificationManager.notify(0, notificationBuilder.build());
            Notification notification = new Notification(title, content);
            Gson gson = new Gson();
            String message = gson.toJson(notification);
            // Only the latest background message is kept; each call overwrites the previous value.
            sharedPrefsManager.setString("Notification", message);
        }
    }
}
