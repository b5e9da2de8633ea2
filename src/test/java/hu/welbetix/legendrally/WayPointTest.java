/*
 * Each test puts a position into UserState, runs WayPointService once through Robolectric's
 * service controller, and then checks three results: the rows returned by waypoints(), the
 * messages gathered from local "alert" broadcasts, and the alarm the service left in AlarmManager.
 * The @Before method registers the receiver that fills the shared alerts list, seeds the event and
 * switches both service flags on. Tests then flip those flags between runs to reach the other
 * branches. runAt keeps the last service instance, which nextRun reads.
 */
package hu.welbetix.legendrally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import hu.welbetix.legendrally.services.WayPointService;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.SharedPrefsManager;
import hu.welbetix.legendrally.utils.UserState;

import java.util.ArrayList;
import java.util.List;

/**
 * WayPointService's runs over UserState's position: stored waypoints, alerts (the app is in the
 * foreground, so they come as "alert" broadcasts) and the next run.
 */
@RunWith(RobolectricTestRunner.class)
public class WayPointTest extends RaceTestBase {

    /**
     * Messages in arrival order; tests compare the whole list, so an extra or repeated alert fails
     * them.
     */
    private final List<String> alerts = new ArrayList<>();
    /**
     * Set by runAt; nextRun needs at least one runAt before it, or this is null and it throws.
     */
    private WayPointService service;

    @Before
    public void collectAlerts() {
        // Only broadcasts sent through LocalBroadcastManager with action "alert" reach this
        // receiver, and they are delivered when the main looper runs.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                alerts.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("alert"));
        seedEvent();
        // Both flags start true; the last test turns each off to check what a run skips.
        SharedPrefsManager.getInstance().setBoolean("runWayPointService", true);
        SharedPrefsManager.getInstance().setBoolean("collectWaypoint", true);
    }

    /** One run of the service at the given position: started, stopped by itself, destroyed. */
    private void runAt(double lat, double lng, float speed, boolean gps) {
        // The fix goes into UserState before the service is created, so the run reads this
        // position.
        UserState.getInstance(context).locationChanged(fix(lat, lng, speed));
        ServiceController<WayPointService> controller = Robolectric.buildService(WayPointService.class).create();
        service = controller.get();
        // The GPS provider state is set after create but before startCommand, so the run sees it;
        // false leads to the msg_no_gps alert.
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        // startCommand uses flags 0 and start id 1, then destroy follows, as when the service
        // stops itself after one run.
        controller.startCommand(0, 1).destroy();
        // Runs pending main-looper tasks so queued local broadcasts reach the receiver before the
        // assertions.
        ShadowLooper.idleMainLooper();
    }

    private void runAt(double lat, double lng, float speed) {
        runAt(lat, lng, speed, true);
    }

    private ShadowAlarmManager.ScheduledAlarm nextRun() {
        // Gives null when no alarm is scheduled, which the last test relies on.
        return shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    @Test
    public void aRunStoresThePositionWithItsZoneStatusAlertsAndReschedules() {
        // before and after bracket the run, so the trigger time can be checked without the exact
        // clock: it must lie between before + 10000 and after + 10000 ms.
        long before = System.currentTimeMillis();
        runAt(47.4999, 19.0467, 5);
        long after = System.currentTimeMillis();
        List<ContentValues> stored = waypoints();
        assertEquals(1, stored.size());
        assertEquals(47.4999, stored.get(0).getAsDouble("gps_lat"), 1e-9);
        // 5 m/s is stored as 18.0, since 5 × 3.6 = 18, so the speed is kept in km/h.
        assertEquals(18.0, stored.get(0).getAsDouble("gps_speed"), 1e-6);
        assertEquals("2025-12-06 05:46:40", stored.get(0).getAsString("date"));
        // Status 1 and the msg_nogozone alert show that this position lies in a no-go zone of the
        // seeded event.
        assertEquals(1, (int) stored.get(0).getAsInteger("nogozone_status"));
        assertEquals(List.of(context.getString(R.string.msg_nogozone)), alerts);

        ShadowAlarmManager.ScheduledAlarm next = nextRun();
        assertTrue(next.triggerAtTime >= before + 10000 && next.triggerAtTime <= after + 10000);
        // The alarm's PendingIntent starts WayPointService again, so each run schedules the next
        // one.
        assertTrue(shadowOf(next.operation).isService());
        assertEquals(WayPointService.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void onlyNewPositionsAreStoredAndOverspeedAlertsAfterTheTolerance() {
        // 20 m/s is 72 km/h against the limit of 50, tolerated twice.
        runAt(47.4990, 19.0450, 20);
        // The same position again adds no row, and the next assertion shows it lies outside the
        // no-go zone (status 0).
        runAt(47.4990, 19.0450, 20);
        assertEquals(1, waypoints().size());
        assertEquals(0, (int) waypoints().get(0).getAsInteger("nogozone_status"));
        // A new position adds a row, yet three overspeeding runs, counting the repeated one, still
        // give no alert.
        runAt(47.4991, 19.0451, 20);
        assertEquals(2, waypoints().size());
        assertTrue(alerts.isEmpty());
        // The fourth run at 72 km/h gives exactly one overspeed alert.
        runAt(47.4992, 19.0452, 20);
        assertEquals(List.of(context.getString(R.string.msg_overspeed)), alerts);
    }

    @Test
    public void anEventWithoutSpeedLimitNeverAlertsOverspeed() {
        DBManager.getInstance().insertEvent(1, EMAIL, "Rally", "", "race", "2024-01-01 00:00:00", "2030-12-31 23:59:59", null, 0, 120,
                "", "", "default", "registration", "123456", "Registered");
        // A single run at the same 20 m/s as the previous test, checked for no alert at all.
        runAt(47.4990, 19.0450, 20);
        assertTrue(alerts.isEmpty());
    }

    @Test
    public void gpsOffAlertsAndNothingIsStoredOrScheduledWhenSwitchedOff() {
        // With GPS off, the run still stores its row but alerts msg_no_gps.
        runAt(47.4990, 19.0450, 0, false);
        assertEquals(List.of(context.getString(R.string.msg_no_gps)), alerts);
        assertEquals(1, waypoints().size());

        // With collectWaypoint off, no row is added, but the next run is still scheduled.
        SharedPrefsManager.getInstance().setBoolean("collectWaypoint", false);
        runAt(47.4991, 19.0451, 0);
        assertEquals(1, waypoints().size());
        assertNotNull(nextRun());

        // With runWayPointService off, nothing is stored and no alarm is found, even with
        // collectWaypoint back on.
        SharedPrefsManager.getInstance().setBoolean("runWayPointService", false);
        SharedPrefsManager.getInstance().setBoolean("collectWaypoint", true);
        runAt(47.4992, 19.0452, 0);
        assertEquals(1, waypoints().size());
        assertNull(nextRun());
    }
}
