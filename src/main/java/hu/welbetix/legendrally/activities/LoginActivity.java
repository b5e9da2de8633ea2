/*
 * Shows the login screen: a toolbar and a ViewPager whose pages come from SectionsPagerAdapter,
 * with TabLayout tabs bound to that pager. The options menu holds a single dark-mode toggle whose
 * state lives in SharedPrefsManager under the key "darkMode". onPrepareOptionsMenu rebuilds the
 * item from that flag, and onOptionsItemSelected flips the flag and the app-wide night mode
 * together.
 */
package hu.welbetix.legendrally.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.adapters.SectionsPagerAdapter;
import hu.welbetix.legendrally.utils.LocaleHelper;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

public class LoginActivity extends AppCompatActivity {

    private SharedPrefsManager sharedPrefsManager;

    private static final int MENU_DARKMODE = Menu.FIRST + 1;
    private static final int MENU_LANG = Menu.FIRST + 2;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleHelper before anything reads resources, so the
        // layouts inflated in onCreate use the wrapped context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SplashActivity initializes SharedPrefsManager before it starts this activity, so
        // getInstance runs after that setup.
        sharedPrefsManager = SharedPrefsManager.getInstance();

        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.tbLogin);
        setSupportActionBar(toolbar);

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        // Binds the tabs to the pager so that tapping a tab and swiping stay in step, with the tab
        // labels taken from the adapter set above.
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Only the support MenuBuilder offers setOptionalIconsVisible, which lets the dark-mode
        // icon show in the overflow menu. Returning true keeps the menu shown even though its item
        // is added later, in onPrepareOptionsMenu.
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops a second dark-mode item from being added each time the menu is
        // prepared. The icon is ic_light while dark mode is on and ic_dark while it is off.
        menu.clear();

        if (sharedPrefsManager.getBoolean("darkMode", false)) {
            menu.add(Menu.NONE, MENU_DARKMODE, Menu.NONE, "Dark mode").setIcon(R.drawable.ic_light);
        } else {
            menu.add(Menu.NONE, MENU_DARKMODE, Menu.NONE, "Dark mode").setIcon(R.drawable.ic_dark);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        if (item.getItemId() == MENU_DARKMODE) {
            // Night mode and the stored flag change together. The next onPrepareOptionsMenu then
            // picks the matching icon, and SplashActivity restores the same mode on the next
            // launch.
            if (sharedPrefsManager.getBoolean("darkMode", false)) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                sharedPrefsManager.setBoolean("darkMode", false);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                sharedPrefsManager.setBoolean("darkMode", true);
            }
        }
        // Returns false for every item, including the toggle it has just handled.
        return false;
    }
}
