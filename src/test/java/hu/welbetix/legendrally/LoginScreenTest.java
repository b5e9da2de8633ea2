/*
 * Checks two LoginActivity settings that outlive the screen. Clicking the toolbar item flips
 * AppCompatDelegate's default night mode and stores darkMode in SharedPrefsManager. Picking a
 * language spinner position stores a language code, which LocaleHelper reads back and which shows
 * in labels of newly built LoginActivity and MainActivity instances. New activities are built
 * after each choice, so the checked text comes from the stored setting and not from the screen
 * where the choice was made.
 */
package hu.welbetix.legendrally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import hu.welbetix.legendrally.activities.LoginActivity;
import hu.welbetix.legendrally.activities.MainActivity;
import hu.welbetix.legendrally.utils.LocaleHelper;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

/**
 * The login screen's dark mode toggle and language choice.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends AppTestBase {

    @Test
    public void darkModeToggleSwitchesAndStoresTheMode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The toolbar's single item, Menu.FIRST + 1.
        shadowOf(login).clickMenuItem(2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(SharedPrefsManager.getInstance().getBoolean("darkMode", false));

        // The same item clicked again goes back to MODE_NIGHT_NO and stores false, so the item
        // toggles rather than only switching on.
        shadowOf(login).clickMenuItem(2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(false, SharedPrefsManager.getInstance().getBoolean("darkMode", true));
    }

    private static String firstTab(Activity activity) {
        return ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).getText().toString();
    }

    private static String firstDrawerItem() {
        // The drawer is read from a newly built MainActivity with isLoggedIn set. Its first title
        // therefore reflects the language stored at that moment.
        SharedPrefsManager.getInstance().setBoolean("isLoggedIn", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(0).getTitle().toString();
    }

    private static void choose(Activity login, int position) {
        ((Spinner) login.findViewById(R.id.spLanguage)).setSelection(position);
        // Setting a spinner selection reports it through a posted callback. Idling the main looper
        // lets that callback run and store the language before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenLanguageIsStoredAndShownOnEveryScreen() {
        // The splash screen stores Hungarian when nothing is chosen yet.
        LocaleHelper.onAttach(context, "hu");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals("Belépés", firstTab(controller.get()));

        // Position 1 stores "en", and position 0 below stores "hu". Both the tab text and the
        // drawer title follow the stored code.
        choose(controller.get(), 1);
        assertEquals("en", LocaleHelper.getLanguage(context));
        assertEquals("Login", firstTab(Robolectric.buildActivity(LoginActivity.class).setup().get()));
        assertEquals("Home", firstDrawerItem());

        choose(Robolectric.buildActivity(LoginActivity.class).setup().get(), 0);
        assertEquals("hu", LocaleHelper.getLanguage(context));
        assertEquals("Főoldal", firstDrawerItem());
    }
}
