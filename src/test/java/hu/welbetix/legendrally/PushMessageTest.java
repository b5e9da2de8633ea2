/*
 * Pushes messages and in-app notifications at a running main screen under Robolectric and checks
 * what the user sees. The helpers set the app's process importance, open MainActivity as a
 * signed-in user and flush the main looper. Each test calls them in that order before it asserts.
 * In the foreground, data messages and notification payloads show a dialog at once. A background
 * data message or notification waits for the main screen's next resume and is shown once.
 */
package hu.welbetix.legendrally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import hu.welbetix.legendrally.activities.MainActivity;
import hu.welbetix.legendrally.services.MessagingService;
import hu.welbetix.legendrally.utils.Messaging;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

import java.util.List;

/**
 * Push messages and in-app notifications reaching the main screen, in the foreground and in the
 * background.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends AppTestBase {

    /**
     * Replaces the ActivityManager's running-process list with a single entry for this package,
     * marked FOREGROUND or CACHED, so any code that asks whether the app is in front sees the
     * chosen state.
     */
    private void inForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    private ActivityController<MainActivity> openMain() {
        // The login flag is stored before the activity is built so the screen opens as a signed-in
        // user's; setup() takes it through create, start and resume.
        SharedPrefsManager.getInstance().setBoolean("isLoggedIn", true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so a dialog posted by the messaging code
        // exists before the assertions look for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushMessagesAreShownNowOrOnTheNextResume() {
        ActivityController<MainActivity> main = openMain();
        MessagingService service = Robolectric.setupService(MessagingService.class);

        inForeground(true);
        service.onMessageReceived(new RemoteMessage.Builder("rally@fcm").addData("title", "Figyelem").addData("body", "Eső várható").build());
        idle();
        assertEquals("Eső várható", dialogMessage());

        // A notification payload is broadcast whatever the state.
        inForeground(false);
        Bundle payload = new Bundle();
        // These keys form the notification fields RemoteMessage reads from an FCM bundle, so this
        // arrives as a notification rather than a data message.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Rajt");
        payload.putString("gcm.n.body", "Rajt 10 perc múlva");
        service.onMessageReceived(new RemoteMessage(payload));
        idle();
        assertEquals("Rajt 10 perc múlva", dialogMessage());

        // A data message in the background waits for the main screen's next resume, once.
        ShadowAlertDialog.reset();
        service.onMessageReceived(new RemoteMessage.Builder("rally@fcm").addData("title", "Figyelem").addData("body", "Útlezárás").build());
        idle();
        // The reset above cleared the earlier dialog, so null here means the background message
        // raised none.
        assertNull(dialogMessage());
        // The pause and resume run the main screen's resume handling, which shows the held
        // message; the second cycle below finds nothing, because the message was used up.
        main.pause().resume();
        assertEquals("Útlezárás", dialogMessage());
        ShadowAlertDialog.reset();
        main.pause().resume();
        assertNull(dialogMessage());
    }

    @Test
    public void sendNotificationAlertsInTheForegroundAndNotifiesInTheBackground() {
        ActivityController<MainActivity> main = openMain();
        inForeground(true);
        Messaging.getInstance(context).sendNotification("Figyelem!", "Tiltott zóna");
        idle();
        assertEquals("Tiltott zóna", dialogMessage());
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // In the foreground the alert is shown instead of a system notification, so none has been
        // posted.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        ShadowAlertDialog.reset();
        inForeground(false);
        Messaging.getInstance(context).sendNotification("Figyelem!", "Gyorshajtás");
        idle();
        assertNull(dialogMessage());
        // In the background the text goes to the first posted notification, and it still waits for
        // the next resume to show as a dialog.
        assertEquals("Gyorshajtás", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        main.pause().resume();
        assertEquals("Gyorshajtás", dialogMessage());
    }
}
