/*
 * Runs the app's network paths against RallyBackend: the event sync started by MainActivity,
 * UploadService sending answers and waypoints, and the rating screen. Each test starts the backend
 * and signs in, and may then set backend state such as a missing speed limit or a bodiless error
 * status. It then drives the app and polls with waitFor until the database or the backend settles,
 * since the requests finish off the test thread.
 */
package hu.welbetix.legendrally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import hu.welbetix.legendrally.activities.MainActivity;
import hu.welbetix.legendrally.activities.QuestActivity;
import hu.welbetix.legendrally.model.Data;
import hu.welbetix.legendrally.services.UploadService;
import hu.welbetix.legendrally.stub.RallyBackend;
import hu.welbetix.legendrally.stub.RallyState;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

import java.util.TimeZone;

/**
 * Event sync, upload and rating against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RaceRequestsTest extends AppTestBase {

    private static final String EMAIL = "navigator@rally.hu";

    /**
     * Reads the row count and closes the cursor, so waitFor lambdas can poll again and again
     * without leaving cursors open.
     */
    private int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void eventSyncFromTheMainScreenDownloadsTheRegisteredEvent() throws Exception {
        startBackend();
        signIn(EMAIL);
        // Event 1 is sent without a speed limit, so the stored speed_limit column must be NULL
        // rather than a number.
        RallyBackend.state().event(1).speedlimit = null;
        Robolectric.buildActivity(MainActivity.class).setup();

        // The sync is done when all eight POIs of event 1 are stored as untouched rows.
        waitFor(() -> count(DBManager.getInstance().getEventDetailUntouchedList(1, EMAIL)) == 8);
        assertEquals(1, SharedPrefsManager.getInstance().getInt("eventId", 0));
        Cursor event = DBManager.getInstance().getEvent(1, EMAIL);
        event.moveToFirst();
        assertEquals("Registered", event.getString(event.getColumnIndex("status")));
        assertEquals("Belvárosi Legenda Rally", event.getString(event.getColumnIndex("name")));
        assertTrue(event.isNull(event.getColumnIndex("speed_limit")));
        assertEquals(2, count(DBManager.getInstance().getNoGoZones(1, EMAIL)));
    }

    @Test
    public void eventSyncSurvivesAnErrorWithoutBody() throws Exception {
        startBackend();
        signIn(EMAIL);
        // From here every backend reply carries status 500 with an empty body.
        RallyBackend.state().emptyReplyStatus = 500;
        Robolectric.buildActivity(MainActivity.class).setup();

        // Waiting for a log entry under the tag "500" shows that the error path ran; after it no
        // event is stored.
        waitFor(() -> !ShadowLog.getLogsForTag("500").isEmpty());
        assertEquals(0, count(DBManager.getInstance().getEventList(EMAIL)));
    }

    @Test
    public void uploadSendsAnswersAndWaypointsAndMarksThem() throws Exception {
        startBackend();
        signIn(EMAIL);
        SharedPrefsManager.getInstance().setBoolean("runUploadService", true);
        DBManager db = DBManager.getInstance();
        db.insertPoi(101, 1, EMAIL, "Start", "", "", "", 47.4963, 19.0497, 40, "start", 1, 0, 0, null, null, 0, 0);
        Data answer = new Data();
        answer.id = 101;
        answer.gpsLat = 47.4963;
        answer.gpsLng = 19.0497;
        answer.gpsTime = "2026-12-17 10:00:00";
        // Saving an answer marks POI 101 as touched, which makes it uploadable.
        db.saveQuestAnswer(answer, EMAIL);
        db.saveWayPoint(1, "2026-12-17 10:00:10", 47.4965, 19.0499, 32.5, 5.0, 0);

        // create() and startCommand() run the service's lifecycle by hand, as a start request from
        // the system would.
        Robolectric.buildService(UploadService.class, new Intent(context, UploadService.class)).create().startCommand(0, 1);

        // Both queues are empty only once every answer and waypoint row has been sent and marked
        // uploaded.
        waitFor(() -> count(DBManager.getInstance().getUploadableQuestItem(EMAIL)) == 0
                && count(DBManager.getInstance().getUploadableWayPointItem()) == 0);
        RallyState state = RallyBackend.state();
        assertEquals("2026-12-17 10:00:00", state.answer(2, 101).gpsTime);
        assertEquals(1, state.waypoints().size());
        // The speed 32.5 given to saveWayPoint reaches the backend unchanged.
        assertEquals(32.5, state.waypoints().get(0).gpsSpeed(), 0.001);
        Cursor touched = db.getEventDetailTouchedList(1, EMAIL);
        touched.moveToFirst();
        assertEquals(1, touched.getInt(touched.getColumnIndex("uploaded")));
    }

    @Test
    public void eventSyncReadsUploadedAnswerTimesAsGmt() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Under Budapest time a local-time parse would shift the answer time by an hour, so the
        // expected start time holds only if the sync reads it as GMT.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Budapest"));
        try {
            uploadSendsAnswersAndWaypointsAndMarksThem();
            // A second sync brings the uploaded answer back as one touched row, with the other
            // seven untouched.
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> count(DBManager.getInstance().getEventDetailTouchedList(1, EMAIL)) == 1
                    && count(DBManager.getInstance().getEventDetailUntouchedList(1, EMAIL)) == 7);
            // 2026-12-17 10:00:00 GMT
            assertEquals(1797501600L, DBManager.getInstance().getEventStartTime(1, EMAIL));
        } finally {
            // Puts the JVM's default zone back so later tests run in it.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void ratingIsSentAndClosesTheScreen() throws Exception {
        startBackend();
        signIn(EMAIL);
        Intent intent = new Intent(context, QuestActivity.class).putExtra("type", "rating").putExtra("eventId", 1);
        QuestActivity quest = Robolectric.buildActivity(QuestActivity.class, intent).setup().get();

        ((RatingBar) quest.findViewById(R.id.rbRating)).setRating(4);
        // Sending the four-star rating closes the screen only after the backend has answered.
        quest.findViewById(R.id.btnSendRating).performClick();
        waitFor(quest::isFinishing);
        assertEquals(1, RallyBackend.state().ratings().size());
        assertEquals(4, RallyBackend.state().ratings().get(0).rate());
        assertTrue(RallyBackend.state().ratings().get(0).eventId() == 1);
    }

    @Test
    public void aRatingErrorWithAnEmptyBodyShowsTheConnectionMessage() throws Exception {
        startBackend();
        signIn(EMAIL);
        RallyBackend.state().emptyReplyStatus = 500;
        Intent intent = new Intent(context, QuestActivity.class).putExtra("type", "rating").putExtra("eventId", 1);
        QuestActivity quest = Robolectric.buildActivity(QuestActivity.class, intent).setup().get();

        quest.findViewById(R.id.btnSendRating).performClick();
        // After the bodiless 500 reply the screen shows the connection error and stays open.
        assertEquals(quest.getString(R.string.msg_connection_error), waitForDialogMessage());
        assertFalse(quest.isFinishing());
    }
}
