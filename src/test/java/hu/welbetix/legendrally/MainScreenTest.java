/*
 * Tests MainActivity against data written straight into DBManager rather than downloaded.
 * storeEvent and storeRaceWithPoints insert events and points under EMAIL. openMain marks that
 * account as logged in, builds the activity and keeps main and navController, which every later
 * helper uses. The tests then navigate, send the broadcasts that make screens reload
 * (UpdateEventList for the event list, UPDATE_DATABASE for the event detail), and read views or
 * started intents. RecyclerViews are measured and laid out by hand before their rows are read or
 * clicked.
 */
package hu.welbetix.legendrally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hu.welbetix.legendrally.activities.MainActivity;
import hu.welbetix.legendrally.adapters.EventAdapter;
import hu.welbetix.legendrally.adapters.EventDetailAdapter;
import hu.welbetix.legendrally.model.Data;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * The main screen with its drawer, event list, event detail and permissions page, over events
 * stored in the app's database.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    private static final String EMAIL = "pilot@rally.hu";
    private MainActivity main;
    private NavController navController;

    private static String png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses a blank 8×8 ARGB bitmap to PNG and encodes it as Base64. storeEvent passes it
        // for both image columns, so the detail screen has a decodable image to show.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private void storeEvent(int id, String name, String status, String start) {
        // The start date is written into both date columns. The Hungarian description "Leírás
        // <id>" is what the detail test reads back, as "Leírás 1".
        DBManager.getInstance().insertEvent(id, EMAIL, name, "Leírás " + id, "race", start, start, 50, 2, 90,
                png(), png(), null, null, null, status);
    }

    private void openMain() {
        // The preferences are written before the activity is built, so MainActivity starts logged
        // in and its drawer header shows the team name.
        SharedPrefsManager prefs = SharedPrefsManager.getInstance();
        prefs.setString("email", EMAIL);
        prefs.setString("teamName", "Budai Vándorok");
        prefs.setBoolean("isLoggedIn", true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        navController = Navigation.findNavController(main, R.id.nav_host_fragment);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView eventList() {
        RecyclerView list = main.findViewById(R.id.rwEventList);
        // A fixed 1000×2000 layout makes the RecyclerView create child views. getChildAt(position)
        // then matches the adapter position, as long as every row fits.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static int badge(RecyclerView list, int position) {
        ImageView status = list.getChildAt(position).findViewById(R.id.ivEventStatus);
        // Returns the drawable resource of a visible badge, or 0 when the badge is hidden. An
        // assert of 0 therefore means no badge is shown.
        return status.getVisibility() == View.VISIBLE ? shadowOf(status.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void drawerHeaderAndEveryDestinationOpen() {
        openMain();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        TextView header = drawer.getHeaderView(0).findViewById(R.id.tvNavHeaderTeamName);
        assertEquals("Budai Vándorok", header.getText().toString());
        assertEquals(main.getString(R.string.menu_home), main.getSupportActionBar().getTitle().toString());

        // Each drawer item's id is used as its navigation destination, and after idling the
        // NavController must be on that destination.
        for (int i = drawer.getMenu().size() - 1; i >= 0; i--) {
            int destination = drawer.getMenu().getItem(i).getItemId();
            drawer.getMenu().performIdentifierAction(destination, 0);
            idle();
            assertEquals(destination, navController.getCurrentDestination().getId());
        }
    }

    @Test
    public void eventListShowsBadgesReloadsAndOpensEvents() {
        // The Shopped badge wins over the current-event badge.
        storeEvent(1, "Futó verseny", "Registered", "2026-12-03");
        storeEvent(2, "Megvett verseny", "Shopped", "2026-12-02");
        storeEvent(3, "Régi verseny", "Finished", "2026-12-01");
        SharedPrefsManager.getInstance().setInt("eventId", 2);
        openMain();
        RecyclerView list = eventList();
        assertEquals(3, list.getAdapter().getItemCount());
        // Rows are ordered by start date, newest first: event 1 (12-03) comes first, then 2
        // (12-02), then 3 (12-01). Only event 2, the Shopped event that is also the current event,
        // shows a badge, ic_new.
        assertEquals(0, badge(list, 0));
        assertEquals(R.drawable.ic_new, badge(list, 1));
        assertEquals(0, badge(list, 2));

        SharedPrefsManager.getInstance().setInt("eventId", 1);
        storeEvent(4, "Új verseny", "Registered", "2026-12-04");
        // The broadcast makes the list reload from the database. Event 4 (12-04) now comes first,
        // and event 1, the new current event, moves to position 1 with ic_run.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("UpdateEventList"));
        idle();
        list = eventList();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(R.drawable.ic_run, badge(list, 1));

        // Position 2 is now the Shopped event 2, and clicking it opens the registration screen.
        // Position 1, the Registered event 1, opens the event detail with its name as the title.
        list.getChildAt(2).performClick();
        idle();
        assertEquals(R.id.eventRegistrationFragment, navController.getCurrentDestination().getId());
        navController.navigateUp();
        idle();
        eventList().getChildAt(1).performClick();
        idle();
        assertEquals(R.id.eventDetailFragment, navController.getCurrentDestination().getId());
        assertEquals("Futó verseny", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void listsEmptiedByANullCursorCountNoRows() {
        EventAdapter events = new EventAdapter(context, DBManager.getInstance().getEventList(EMAIL));
        // A null cursor swapped into either adapter gives an item count of 0 instead of failing.
        events.swapCursor(null);
        assertEquals(0, events.getItemCount());
        EventDetailAdapter points = new EventDetailAdapter(context, DBManager.getInstance().getEventDetailUntouchedList(1, EMAIL), "untouched");
        points.swapCursor(null, "touched");
        assertEquals(0, points.getItemCount());
    }

    private void storeRaceWithPoints() {
        storeEvent(1, "Futó verseny", "Registered", "2026-12-03");
        DBManager db = DBManager.getInstance();
        // Three points of event 1, with types start, touch and photo. Point 102's 47.4990, 19.0440
        // later appear as "47.499,19.044" in the navigation intent, because a double prints
        // without trailing zeros.
        db.insertPoi(101, 1, EMAIL, "Rajt", "", "", "", 47.4963, 19.0497, 40, "start", 1, 0, 0, null, null, 0, 0);
        db.insertPoi(102, 1, EMAIL, "Híd", "", "", "", 47.4990, 19.0440, 40, "touch", 1, 0, 0, null, null, 0, 0);
        db.insertPoi(103, 1, EMAIL, "Kilátó", "", "", "", 47.5010, 19.0350, 40, "photo", 0, 0, 0, null, null, 0, 0);
    }

    private void answer(int poiId, String gpsTime) {
        Data data = new Data();
        data.id = poiId;
        data.gpsTime = gpsTime;
        DBManager.getInstance().saveQuestAnswer(data, EMAIL);
    }

    private void openDetail() {
        openMain();
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("eventId", 1);
        navController.navigate(R.id.action_nav_home_to_eventDetailFragment, args);
        idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The newest ACTION_VIEW intent started (the permission requests come before it), or null.
     */
    private Intent startedView() {
        Intent intent;
        // Reads started intents oldest first and returns the first ACTION_VIEW one. Everything
        // before it is discarded from the queue.
        while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void eventDetailShowsTheEventListsPointsAndNavigates() {
        storeRaceWithPoints();
        openDetail();
        assertEquals("Futó verseny", text(R.id.tvEventDetailEventTitle));
        assertEquals("Leírás 1", text(R.id.tvEventDetailEventDescription));
        assertNotNull(((ImageView) main.findViewById(R.id.ivEventDetailEventThumb)).getDrawable());
        assertTrue(((ImageView) main.findViewById(R.id.ivBackground)).getDrawable() instanceof BitmapDrawable);
        assertEquals("0 / 2", text(R.id.tvRequired));
        // No list type stored yet: the untouched list is shown.
        assertEquals(main.getString(R.string.lb_untouched), text(R.id.lbListType));
        RecyclerView list = main.findViewById(R.id.rwEventDetailList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(3, list.getAdapter().getItemCount());

        // Row 1 is point 102. Clicking it starts Google Maps navigation to that point's
        // coordinates.
        list.getChildAt(1).performClick();
        Intent maps = startedView();
        assertEquals("google.navigation:q=47.499,19.044", maps.getData().toString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());

        // An answer saved elsewhere reaches the screen through the UPDATE_DATABASE broadcast.
        answer(102, "2026-12-17 10:00:00");
        main.sendBroadcast(new Intent("hu.welbetix.legendrally.UPDATE_DATABASE").putExtra("updateRaceTimer", false));
        idle();
        // Once answered, point 102 leaves the untouched list (3 rows become 2), and the required
        // counter goes from 0 / 2 to 1 / 2.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("1 / 2", text(R.id.tvRequired));

        shadowOf(main).clickMenuItem(R.id.optionMenuTouched);
        idle();
        assertEquals(main.getString(R.string.lb_touched), text(R.id.lbListType));
        // The touched list holds only the answered point 102.
        assertEquals(1, list.getAdapter().getItemCount());
        // Touched rows do not navigate.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).performClick();
        assertEquals(null, startedView());
    }

    @Test
    public void raceTimerFollowsTheRaceState() {
        storeRaceWithPoints();
        // A point of type finished is added, so that answering it later ends the race.
        DBManager.getInstance().insertPoi(104, 1, EMAIL, "Cél", "", "", "", 47.5, 19.0, 40, "finished", 1, 0, 0, null, null, 0, 0);
        openDetail();
        assertEquals(main.getString(R.string.duration_time), text(R.id.lbRaceTime));
        // With no answers yet, the screen shows the duration label and 1:30:00.
        assertEquals("1:30:00", text(R.id.tvRaceTime));

        java.text.SimpleDateFormat gmt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        // Running, within the duration: the remaining time counts down.
        answer(101, gmt.format(new java.util.Date(System.currentTimeMillis() - 30 * 60 * 1000)));
        main.sendBroadcast(new Intent("hu.welbetix.legendrally.UPDATE_DATABASE").putExtra("updateRaceTimer", true));
        idle();
        assertEquals(main.getString(R.string.duration_time), text(R.id.lbRaceTime));
        assertTrue(text(R.id.tvRaceTime), text(R.id.tvRaceTime).startsWith("0:59:") || text(R.id.tvRaceTime).equals("1:00:00"));

        // Running past the duration: the elapsed race time.
        answer(101, gmt.format(new java.util.Date(System.currentTimeMillis() - 120 * 60 * 1000)));
        main.sendBroadcast(new Intent("hu.welbetix.legendrally.UPDATE_DATABASE").putExtra("updateRaceTimer", true));
        idle();
        assertEquals(main.getString(R.string.race_time), text(R.id.lbRaceTime));
        assertTrue(text(R.id.tvRaceTime), text(R.id.tvRaceTime).startsWith("2:00:"));

        // Finished: end minus start.
        answer(101, "2026-12-17 10:00:00");
        // Once the finish is answered, the shown time is finish minus start: 11:23:45 − 10:00:00 =
        // 1:23:45.
        answer(104, "2026-12-17 11:23:45");
        main.sendBroadcast(new Intent("hu.welbetix.legendrally.UPDATE_DATABASE").putExtra("updateRaceTimer", true));
        idle();
        assertEquals(main.getString(R.string.race_time), text(R.id.lbRaceTime));
        assertEquals("1:23:45", text(R.id.tvRaceTime));
    }

    private int icon(int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void permissionRowsFollowGrantsAndNetwork() {
        // Only camera and fine location are granted, and the active network is null. Internet,
        // background location and notification therefore show ic_fail, while storage shows
        // ic_success without any grant.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openMain();
        navController.navigate(R.id.nav_permission);
        idle();
        assertEquals(R.drawable.ic_fail, icon(R.id.ivPermissionInternet));
        assertEquals(R.drawable.ic_success, icon(R.id.ivPermissionCamera));
        assertEquals(R.drawable.ic_success, icon(R.id.ivPermissionFineLocation));
        assertEquals(R.drawable.ic_fail, icon(R.id.ivPermissionBackgroundLocation));
        assertEquals(R.drawable.ic_fail, icon(R.id.ivPermissionNotification));
        assertEquals(R.drawable.ic_success, icon(R.id.ivPermissionStorage));
    }
}
