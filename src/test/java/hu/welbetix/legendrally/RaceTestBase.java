package hu.welbetix.legendrally;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import hu.welbetix.legendrally.activities.QuestActivity;
import hu.welbetix.legendrally.model.Data;
import hu.welbetix.legendrally.model.Poi;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.SharedPrefsManager;
import hu.welbetix.legendrally.utils.UserState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * A running event stored as the event sync leaves it (the seed's event 1, radius 40 m everywhere,
 * speed limit 50 km/h with tolerance 2, zone ngz1), without the backend.
 */
public abstract class RaceTestBase extends AppTestBase {

    /** Not a seed account, so an event sync started by MainActivity changes nothing here. */
    protected static final String EMAIL = "team@rally.hu";
    protected static final String ZONE = "[{\"gps_lat\":47.4995,\"gps_lng\":19.0460},{\"gps_lat\":47.4995,\"gps_lng\":19.0475},"
            + "{\"gps_lat\":47.5003,\"gps_lng\":19.0475},{\"gps_lat\":47.5003,\"gps_lng\":19.0460}]";
    private static final String QUESTIONS = "[{\"question\":\"Q1\",\"answer1\":\"a\",\"answer2\":\"b\",\"answer3\":\"c\",\"answer4\":\"d\"},"
            + "{\"question\":\"Q2\",\"answer1\":\"a\",\"answer2\":\"b\",\"answer3\":\"c\",\"answer4\":\"d\"},"
            + "{\"question\":\"Q3\",\"answer1\":\"a\",\"answer2\":\"b\",\"answer3\":\"c\",\"answer4\":\"d\"}]";

    /** The file the camera was asked to write the last photo to. */
    protected File photo;

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected void seedEvent() {
        SharedPrefsManager.getInstance().setString("email", EMAIL);
        SharedPrefsManager.getInstance().setInt("eventId", 1);
        DBManager db = DBManager.getInstance();
        db.insertEvent(1, EMAIL, "Rally", "", "race", "2024-01-01 00:00:00", "2030-12-31 23:59:59", 50, 2, 120,
                "", "", "default", "registration", "123456", "Registered");
        addPoi(101, "start", 47.4962, 19.0489, "", 0, 0);
        addPoi(102, "touch", 47.4985, 19.0455, "", 0, 0);
        addPoi(104, "qrcode", 47.5002, 19.0483, "/video/intro.mp4", 0, 0);
        addPoi(105, "countdown", 47.5011, 19.0459, "", 1, 1);
        addPoi(106, "photo", 47.5070, 19.0457, "", 0, 0);
        addPoi(107, "question", 47.4969, 19.0508, "", 0, 0);
        addPoi(108, "finished", 47.5008, 19.0540, "", 0, 0);
        db.insertNoGo(1, EMAIL, "ngz1", ZONE);
    }

    /** Stores a POI of event 1 and reloads UserState's list, as the event sync does. */
    protected void addPoi(int id, String type, double lat, double lng, String video, int manual, int duration) {
        DBManager.getInstance().insertPoi(id, 1, EMAIL, "Point " + id, "", "", video, lat, lng, 40, type, 1, duration, manual,
                type.equals("question") ? QUESTIONS : null, null, 0, 0);
        UserState.getInstance(context).updatePoiList(1, EMAIL);
    }

    protected static Location fix(double lat, double lng, float speed) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setAccuracy(5);
        location.setTime(1_765_000_000_000L);
        return location;
    }

    protected static Location at(int poi) {
        Poi stored = DBManager.getInstance().loadQuestData(poi);
        return fix(stored.gpsLat, stored.gpsLng, 0);
    }

    protected static Location far() {
        return fix(47.49, 19.0, 0);
    }

    /** Puts the user at the POI and opens its quest screen as MainActivity would. */
    protected QuestActivity openQuest(String type, int poi) {
        UserState.getInstance(context).locationChanged(at(poi));
        Intent intent = new Intent(context, QuestActivity.class).putExtra("type", type).putExtra("id", poi);
        return launch(QuestActivity.class, intent);
    }

    /** The stored answer of the POI, or null while unanswered. */
    protected static Data answer(int poi) {
        return DBManager.getInstance().loadQuestData(poi).data;
    }

    /** Whether UserState still reports the POI at its own position. */
    protected boolean tracked(int poi) {
        UserState userState = UserState.getInstance(context);
        userState.locationChanged(at(poi));
        return userState.getCurrentPoi() == poi;
    }

    /**
     * Opens the photo screen of POI 106 and takes a photo; the test does the device's part: grants
     * the camera when asked, writes a width x height JPEG where the camera was told to and returns
     * RESULT_OK.
     */
    protected QuestActivity takePhoto(int width, int height) throws Exception {
        // As in a new process: FileProvider keeps the roots of an earlier test's directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        QuestActivity quest = openQuest("photo", 106);
        quest.findViewById(R.id.btnQuestPhoto).performClick();
        if (quest.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ShadowActivity.PermissionsRequest asked = shadowOf(quest).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            quest.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        Intent camera = shadowOf(quest).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The file provider's "pictures" path is the app's external Pictures directory.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        photo = new File(quest.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(quest).receiveResult(camera, Activity.RESULT_OK, null);
        return quest;
    }

    /** The JPEG bytes saved as the photo answer. */
    protected static byte[] savedPhoto() {
        return Base64.getDecoder().decode(answer(106).photo);
    }

    protected static List<ContentValues> waypoints() {
        List<ContentValues> rows = new ArrayList<>();
        Cursor cursor = DBManager.getInstance().getUploadableWayPointItem();
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    protected static String eventStatus() {
        Cursor event = DBManager.getInstance().getEvent(1, EMAIL);
        event.moveToFirst();
        String status = event.getString(event.getColumnIndex("status"));
        event.close();
        return status;
    }
}
