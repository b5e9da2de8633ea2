/*
 * Checks that the splash screen, once its delay has passed, opens the login screen while no flags
 * are saved and the main screen once the logged-in flag is set, and that it applies the saved
 * dark-mode flag to AppCompat's default night mode.
 */
package hu.welbetix.legendrally;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hu.welbetix.legendrally.activities.LoginActivity;
import hu.welbetix.legendrally.activities.MainActivity;
import hu.welbetix.legendrally.activities.SplashActivity;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTestBase {

    /**
     * Each call builds and sets up a new SplashActivity, so it reads the preferences saved at that
     * moment, and returns the class name of the first activity that splash started.
     */
    private String startedAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Only tasks due within 1500 ms of main-looper time are run; if the splash started its
        // next activity later, getNextStartedActivity would give null and the next line would
        // throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensLoginOrMainAndAppliesSavedDarkMode() {
        assertEquals(LoginActivity.class.getName(), startedAfterSplash());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        SharedPrefsManager.getInstance().setBoolean("isLoggedIn", true);
        SharedPrefsManager.getInstance().setBoolean("darkMode", true);
        assertEquals(MainActivity.class.getName(), startedAfterSplash());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
