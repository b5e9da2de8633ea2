/*
 * Exercises each quest screen of the seeded event (start, photo, QR code, countdown, question) and
 * the feedback dialog. Each test seeds event 1, opens the quest at the POI's own position and
 * plays the device's part: clicks, permission replies, activity results and looper time. It then
 * reads the stored answer back from the database. A finished quest closes its screen and UserState
 * stops reporting the POI, while a failed save keeps both.
 */
package hu.welbetix.legendrally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import hu.welbetix.legendrally.activities.QRCodeActivity;
import hu.welbetix.legendrally.activities.QuestActivity;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.SharedPrefsManager;
import hu.welbetix.legendrally.utils.UserState;

import java.time.Duration;
import java.util.List;

/**
 * Each quest screen saves its answer, drops the point from UserState and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestScreensTest extends RaceTestBase {

    /**
     * A done quest both finishes the activity and, checked through tracked(), is no longer
     * reported at its own position.
     */
    private void assertDone(QuestActivity quest, int poi) {
        assertTrue(quest.isFinishing());
        assertFalse(tracked(poi));
    }

    @Test
    public void startSavesTheStartAndMarksTheEventStarted() {
        seedEvent();
        QuestActivity quest = openQuest("start", 101);
        quest.findViewById(R.id.btnQuestStart).performClick();
        // openQuest put the user at POI 101, so the saved latitude is the POI's own; the time is
        // fix()'s stamp of 1_765_000_000_000 ms written as a UTC date-time.
        assertEquals(47.4962, answer(101).gpsLat, 1e-9);
        assertEquals("2025-12-06 05:46:40", answer(101).gpsTime);
        assertEquals("Started", eventStatus());
        assertDone(quest, 101);
    }

    @Test
    public void photoAsksForTheCameraThenSavesAScaledJpeg() throws Exception {
        seedEvent();
        // The camera permission is not granted yet: takePhoto answers the request, then the camera.
        QuestActivity quest = takePhoto(1280, 960);
        byte[] jpeg = savedPhoto();
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the stored answer is JPEG data.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 1280 x 960 capture is scaled by 640 / 1280 = 0.5 on both sides, giving 640 x 480.
        assertEquals(640, saved.getWidth());
        assertEquals(480, saved.getHeight());
        // The file the camera wrote is deleted once its content is stored.
        assertFalse(photo.exists());
        assertDone(quest, 106);
    }

    @Test
    public void aDeniedCameraIsAskedForAgainAndNotOpened() {
        seedEvent();
        QuestActivity quest = openQuest("photo", 106);
        // Only storage is granted, so the click has to ask for the camera.
        shadowOf(quest.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        quest.findViewById(R.id.btnQuestPhoto).performClick();
        // Takes any activity the click started off the queue, so the null check below sees only
        // what happens after the denial.
        shadowOf(quest).getNextStartedActivityForResult();
        ShadowActivity.PermissionsRequest asked = shadowOf(quest).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The reply denies the first permission, the camera, and grants the second; after this the
        // screen must neither open the camera nor close.
        quest.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(quest).getNextStartedActivityForResult());
        assertFalse(quest.isFinishing());
    }

    /**
     * Opens the QR quest, checks that its button starts QRCodeActivity for a result, then answers
     * with RESULT_OK and the given text under the scanner's result extra, as a real scan would.
     */
    private QuestActivity scan(int poi, String text) {
        QuestActivity quest = openQuest("qrcode", poi);
        quest.findViewById(R.id.btnQuestQRCode).performClick();
        Intent scanner = shadowOf(quest).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(quest).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, text));
        return quest;
    }

    @Test
    public void qrCodeSavesTheSecretThenPlaysThePointsVideoOrCloses() {
        seedEvent();
        QuestActivity quest = scan(104, "LR-QR-7F3A");
        assertEquals("LR-QR-7F3A", answer(104).secret);
        VideoView video = quest.findViewById(R.id.vvVideo);
        // The POI's stored path /video/intro.mp4 ends the played URI, and the screen stays open
        // while the video plays.
        assertEquals("https://media.example/video/intro.mp4", shadowOf(video).getVideoURIString());
        // The point is gone from UserState, so it reports leaving it; the video stays.
        assertFalse(tracked(104));
        assertFalse(quest.isFinishing());
        // Firing the completion listener, as when playback ends, closes the screen.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(quest.isFinishing());

        // POI 109 has an empty video path, so after its scan there is no VideoView and the screen
        // closes at once.
        addPoi(109, "qrcode", 47.5100, 19.0500, "", 0, 0);
        quest = scan(109, "LR-QR-0000");
        assertEquals("LR-QR-0000", answer(109).secret);
        assertNull(quest.findViewById(R.id.vvVideo));
        assertDone(quest, 109);
    }

    @Test
    public void countdownStartsByHandOrByItselfAndSavesWhenTheTimeRunsOut() throws Exception {
        seedEvent();
        // POI 105 was seeded with manual 1 and duration 1, so it waits for the start button with
        // one minute on the clock.
        QuestActivity manual = openQuest("countdown", 105);
        TextView timer = manual.findViewById(R.id.tvCountdownTimer);
        View start = manual.findViewById(R.id.btnQuestCountdown);
        // Real time has to pass, because idleFor moves only the looper's clock and the countdown
        // reads the wall clock.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second of looper time before the start still shows the full minute, so the timer does
        // not run before the button is pressed.
        assertEquals("0:01:00", timer.getText().toString());
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        // About 20 ms of wall time after the start, 60 s minus that time is shown truncated to
        // 0:00:59.
        assertEquals("0:00:59", timer.getText().toString());
        assertEquals(View.INVISIBLE, start.getVisibility());
        assertNull(answer(105));
        assertFalse(manual.isFinishing());

        // The remaining time is reckoned by the wall clock (Calendar), which Robolectric does not
        // move, so this one lasts 0 minutes.
        addPoi(110, "countdown", 47.5100, 19.0500, "", 0, 0);
        // POI 110 has manual 0 and duration 0, so the countdown starts on opening, runs out on the
        // next tick and saves the answer at the user's position.
        QuestActivity automatic = openQuest("countdown", 110);
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(47.5100, answer(110).gpsLat, 1e-9);
        assertDone(automatic, 110);
    }

    /**
     * The opposite of assertDone: the screen stays, the POI is still tracked and no answer is
     * stored.
     */
    private void assertKept(QuestActivity quest, int poi) {
        assertFalse(quest.isFinishing());
        assertTrue(tracked(poi));
        assertNull(answer(poi));
    }

    @Test
    public void aFailedSaveKeepsThePointAndTheScreen() throws Exception {
        seedEvent();
        // From here on the database refuses every answer, as a full storage would.
        DBManager.getInstance().getWritableDatabase().execSQL(
                "CREATE TRIGGER full BEFORE UPDATE ON pois BEGIN SELECT RAISE(ABORT, 'full'); END");
        // The trigger aborts every UPDATE on pois, so each answer save below fails.
        QuestActivity start = openQuest("start", 101);
        start.findViewById(R.id.btnQuestStart).performClick();
        assertKept(start, 101);
        // The start save failed, so the event keeps its Registered status.
        assertEquals("Registered", eventStatus());

        QuestActivity question = openQuest("question", 107);
        // All three questions get an answer, so the last click tries to save.
        for (int i = 0; i < 3; i++) {
            ((RadioGroup) question.findViewById(R.id.answerRadioGroup)).check(R.id.answer1);
            question.findViewById(R.id.btnAction).performClick();
        }
        assertKept(question, 107);
        assertKept(scan(104, "LR-QR-7F3A"), 104);
        assertKept(takePhoto(1280, 960), 106);
    }

    @Test
    public void aPointMissingFromTheDatabaseClosesTheCountdown() {
        seedEvent();
        Intent intent = new Intent(context, QuestActivity.class).putExtra("type", "countdown").putExtra("id", 999);
        // No POI 999 is stored, so the countdown screen finishes as soon as it is set up.
        assertTrue(launch(QuestActivity.class, intent).isFinishing());
    }

    @Test
    public void questionsAreAskedOneAtATimeAndTheAnswersSavedInOrder() {
        seedEvent();
        QuestActivity quest = openQuest("question", 107);
        RadioGroup answers = quest.findViewById(R.id.answerRadioGroup);
        TextView action = quest.findViewById(R.id.btnAction);
        TextView question = quest.findViewById(R.id.question);
        // allQuestion shows the count of the three questions seeded for POI 107.
        assertEquals("3", ((TextView) quest.findViewById(R.id.allQuestion)).getText().toString());
        // The first click on the action button opens Q1.
        action.performClick();
        assertEquals("Q1", question.getText().toString());

        int[] choices = {R.id.answer1, R.id.answer3, R.id.answer2};
        for (int i = 0; i < choices.length; i++) {
            assertEquals("Q" + (i + 1), question.getText().toString());
            assertEquals(String.valueOf(i + 1), ((TextView) quest.findViewById(R.id.currentQuestion)).getText().toString());
            // The button reads "next" on the first two questions and "finish" on the last.
            assertEquals(quest.getString(i < 2 ? R.string.next : R.string.finish), action.getText().toString());
            assertEquals(-1, answers.getCheckedRadioButtonId());
            answers.check(choices[i]);
            action.performClick();
        }
        // The answers are stored as the chosen option numbers, comma-separated in asking order:
        // answer1, answer3, answer2 give 1,3,2.
        assertEquals("1,3,2", answer(107).questionAnswers);
        assertDone(quest, 107);
    }

    private void sendFeedback(QuestActivity quest, int option) {
        quest.findViewById(R.id.btnStartFeedback).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Option 0 leaves the dialog's radio group unchecked.
        if (option != 0) {
            ((RadioGroup) dialog.findViewById(R.id.rgFeedback)).check(option);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted, so any waypoint is saved before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedbackIsSavedAsAWaypointAtTheCurrentPoi() {
        seedEvent();
        QuestActivity quest = openQuest("start", 101);
        // A fix beside POI 101 moving at 2 m/s supplies the position and speed the feedback is
        // saved with.
        UserState.getInstance(context).locationChanged(fix(47.4963, 19.0489, 2));
        sendFeedback(quest, 0);
        // Confirming with nothing checked stores no waypoint.
        assertTrue(waypoints().isEmpty());

        sendFeedback(quest, R.id.feedback2);
        List<ContentValues> saved = waypoints();
        assertEquals(1, saved.size());
        assertEquals(quest.getString(R.string.lb_feedback2), saved.get(0).getAsString("feedback"));
        assertEquals(101, (int) saved.get(0).getAsInteger("event_poi_id"));
        assertEquals(1, (int) saved.get(0).getAsInteger("event_id"));
        assertEquals(47.4963, saved.get(0).getAsDouble("gps_lat"), 1e-9);
        // The speed is stored in km/h: 2 m/s x 3.6 = 7.2.
        assertEquals(7.2, saved.get(0).getAsDouble("gps_speed"), 1e-6);

        // With the stored eventId set to 0 the feedback is not saved, so the count stays at 1.
        SharedPrefsManager.getInstance().setInt("eventId", 0);
        sendFeedback(quest, R.id.feedback1);
        assertEquals(1, waypoints().size());
    }
}
