/*
 * Checks the rules the race screens rest on: no-go zone containment, UserState's POI radius and
 * its change-only notices, photo scaling and the countdown's time text.
 */
package hu.welbetix.legendrally;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hu.welbetix.legendrally.fragments.CountdownFragment;
import hu.welbetix.legendrally.utils.NoGoZones;
import hu.welbetix.legendrally.utils.Point;
import hu.welbetix.legendrally.utils.UserState;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the race jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RaceRulesTest extends RaceTestBase {

    @Test
    public void noGoZoneHoldsPointsInsideAndOnItsEdge() {
        NoGoZones zones = NoGoZones.getInstance(context);
        zones.addPolygon(ZONE);
        // ZONE spans latitude 47.4995 to 47.5003 and longitude 19.0460 to 19.0475. The first point
        // lies inside, the next two lie south or east of it, and 47.4995 sits on the southern edge
        // and counts as inside.
        assertEquals(1, zones.checkInside(new Point(47.4999, 19.0467)));
        assertEquals(0, zones.checkInside(new Point(47.4990, 19.0467)));
        assertEquals(0, zones.checkInside(new Point(47.4999, 19.0480)));
        assertEquals(1, zones.checkInside(new Point(47.4995, 19.0467)));
        zones.addPolygon("[{\"gps_lat\":47.4995,\"gps_lng\":19.0460},{\"gps_lat\":47.5003,\"gps_lng\":19.0475}]");
        // After a two-point polygon is added, the point that ZONE held reads 0.
        assertEquals(0, zones.checkInside(new Point(47.4999, 19.0467)));
    }

    @Test
    public void userStateEntersWithinTheRadiusAndTellsObserversOnlyOfChanges() {
        seedEvent();
        UserState userState = UserState.getInstance(context);
        List<Integer> told = new ArrayList<>();
        // The observer records the current POI at each notice, so the list shows both when notices
        // come and what they say.
        userState.addObserver((o, arg) -> told.add(userState.getCurrentPoi()));
        // Degrees of latitude per metre on a sphere of radius 6,371,000 m.
        double metre = 180 / (Math.PI * 6371000);
        // Against POI 101's 40 m radius: 30 m enters and reports 101, 35 m stays inside with no
        // notice, 45 m leaves and reports 0, and 50 m stays outside with no notice.
        userState.locationChanged(fix(47.4962 + 30 * metre, 19.0489, 0));
        userState.locationChanged(fix(47.4962 + 35 * metre, 19.0489, 0));
        userState.locationChanged(fix(47.4962 + 45 * metre, 19.0489, 0));
        userState.locationChanged(fix(47.4962 + 50 * metre, 19.0489, 0));
        assertEquals(List.of(101, 0), told);
    }

    @Test
    public void photoKeepsItsLongerSideAtMost640() throws Exception {
        seedEvent();
        takePhoto(600, 1000);
        Bitmap portrait = BitmapFactory.decodeByteArray(savedPhoto(), 0, savedPhoto().length);
        // 600 x 1000 is scaled by 640 / 1000 = 0.64 to 384 x 640; 320 x 200 is already within 640
        // and is kept as it is.
        assertEquals(384, portrait.getWidth());
        assertEquals(640, portrait.getHeight());
        takePhoto(320, 200);
        Bitmap small = BitmapFactory.decodeByteArray(savedPhoto(), 0, savedPhoto().length);
        assertEquals(320, small.getWidth());
        assertEquals(200, small.getHeight());
    }

    @Test
    public void countdownShowsHoursMinutesAndSeconds() {
        CountdownFragment countdown = new CountdownFragment();
        // 3,725,000 ms is 3725 s, which is 1 h 2 min 5 s; 59,999 ms truncates to 59 s; 90,000,000
        // ms is 25 h, because hours do not wrap at 24.
        assertEquals("1:02:05", countdown.humanReadableTime(3_725_000));
        assertEquals("0:00:59", countdown.humanReadableTime(59_999));
        assertEquals("25:00:00", countdown.humanReadableTime(90_000_000));
    }
}
