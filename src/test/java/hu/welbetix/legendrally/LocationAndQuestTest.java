/*
 * Drives location fixes into the app and checks how the main screen reacts to each point type. The
 * first test starts the real LocationForegroundService, replaces its fusedLocationClient field
 * with a dynamic proxy that records the registered LocationRequest and LocationCallback, and then
 * feeds fixes through that callback. The other tests call UserState.locationChanged directly. The
 * request, callback and removed fields are shared between the proxy and the test, and they only
 * hold values once the service has called requestLocationUpdates. Every test calls seedEvent
 * first, so the points it checks exist.
 */
package hu.welbetix.legendrally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.Priority;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import hu.welbetix.legendrally.activities.MainActivity;
import hu.welbetix.legendrally.activities.QuestActivity;
import hu.welbetix.legendrally.fragments.PhotoFragment;
import hu.welbetix.legendrally.services.LocationForegroundService;
import hu.welbetix.legendrally.utils.SharedPrefsManager;
import hu.welbetix.legendrally.utils.UserState;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Location fixes from the foreground service through UserState to the main screen, which opens,
 * saves or closes quest points by type.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationAndQuestTest extends RaceTestBase {

    /**
     * Written by the proxy when the service registers. It stays null until startCommand has run,
     * so the priority assert and the callback calls must come after it.
     */
    private LocationRequest request;
    private LocationCallback callback;
    private boolean removed;

    /** Google Play services' part: keeps the request and callback the service registers. */
    private FusedLocationProviderClient fusedClient() {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestLocationUpdates")) {
                        request = (LocationRequest) args[0];
                        callback = (LocationCallback) args[1];
                    } else if (method.getName().equals("removeLocationUpdates")) {
                        // True only when removeLocationUpdates receives the same callback instance
                        // that was registered. A removal with any other object leaves it false.
                        removed = args[0] == callback;
                    }
                    // Every proxied method returns null, whatever its name.
                    return null;
                });
    }

    @Test
    public void aFixAtAPoiOpensItsQuestScreenAndLeavingClosesIt() throws Exception {
        seedEvent();
        Application app = (Application) context;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = launch(MainActivity.class, null);
        shadowOf(main).clearNextStartedActivities(); // the permission request
        Intent started;
        // MainActivity can start more than one service, so the queue is drained until the
        // LocationForegroundService intent comes up. If that service never started,
        // getNextStartedService returns null and the loop ends in a NullPointerException.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(LocationForegroundService.class.getName()));
        // The service is only created here, not started, so its client field can be swapped before
        // startCommand asks for location updates.
        ServiceController<LocationForegroundService> service = Robolectric.buildService(LocationForegroundService.class, started).create();
        Field client = LocationForegroundService.class.getDeclaredField("fusedLocationClient");
        client.setAccessible(true);
        // Replaces the client the service holds after create() with the recording proxy.
        client.set(service.get(), fusedClient());
        service.startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(Priority.PRIORITY_HIGH_ACCURACY, request.getPriority());

        // The fix is delivered through the recorded callback. Idling the main looper lets the
        // resulting updates reach UserState and MainActivity before the asserts read them.
        callback.onLocationResult(LocationResult.create(List.of(fix(47.5070, 19.0457, 10))));
        ShadowLooper.idleMainLooper();
        UserState userState = UserState.getInstance(context);
        assertEquals(106, (int) userState.getCurrentPoi());
        assertEquals(47.5070, userState.getLat(), 1e-9);
        assertEquals(36.0, userState.getSpeed(), 1e-6);
        Intent questIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(QuestActivity.class.getName(), questIntent.getComponent().getClassName());
        assertEquals("photo", questIntent.getStringExtra("type"));
        assertEquals(106, questIntent.getIntExtra("id", 0));

        QuestActivity quest = launch(QuestActivity.class, questIntent);
        assertTrue(quest.getSupportFragmentManager().findFragmentById(R.id.questFragment) instanceof PhotoFragment);
        // Going back while still at the photo point must not finish QuestActivity. Only the later
        // fix away from the point closes it.
        quest.onBackPressed();
        assertFalse(quest.isFinishing());
        callback.onLocationResult(LocationResult.create(List.of(far())));
        ShadowLooper.idleMainLooper();
        assertTrue(quest.isFinishing());

        // Destroying the service must unregister the very callback it registered, which the proxy
        // records in removed.
        service.destroy();
        assertTrue(removed);
    }

    @Test
    public void touchIsSavedWithoutAScreenAndFinishedClosesTheEventForRating() {
        seedEvent();
        MainActivity main = launch(MainActivity.class, null);
        shadowOf(main).clearNextStartedActivities(); // the permission request
        UserState userState = UserState.getInstance(context);
        SharedPrefsManager prefs = SharedPrefsManager.getInstance();

        // A touch point opens no screen. Its answer is stored with the fix's latitude right away.
        userState.locationChanged(at(102));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(47.4985, answer(102).gpsLat, 1e-9);
        assertFalse(tracked(102));

        // The start point does open a screen, of type start, and it turns on collectWaypoint.
        userState.locationChanged(at(101));
        assertEquals("start", shadowOf(main).getNextStartedActivity().getStringExtra("type"));
        assertTrue(prefs.getBoolean("collectWaypoint", false));

        // The finish answers the still open start too, closes the event and asks for a rating.
        userState.locationChanged(at(108));
        Intent rating = shadowOf(main).getNextStartedActivity();
        assertEquals("rating", rating.getStringExtra("type"));
        assertEquals(1, rating.getIntExtra("eventId", 0));
        assertNotNull(answer(101));
        assertNotNull(answer(108));
        assertEquals("Finished", eventStatus());
        assertFalse(prefs.getBoolean("collectWaypoint", true));

        // Unlike the photo screen in the first test, the rating screen stays open when a fix away
        // from the points arrives.
        QuestActivity quest = launch(QuestActivity.class, rating);
        userState.locationChanged(far());
        assertFalse(quest.isFinishing());
    }

    @Test
    public void enteringAPoiNotifiesOnlyInTheBackground() {
        seedEvent();
        UserState userState = UserState.getInstance(context);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        userState.locationChanged(at(101));
        assertNull(shadowOf(notifications).getNotification(321));

        userState.locationChanged(far());
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The ActivityManager shadow now lists only this process, with cached importance, so the
        // app counts as being in the background.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        userState.locationChanged(at(102));
        Notification notification = shadowOf(notifications).getNotification(321);
        assertNotNull(notification);
        assertEquals(QuestActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
