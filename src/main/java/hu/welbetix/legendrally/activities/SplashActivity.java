/*
 * Launch screen. It fades in the logo, sets up SharedPrefsManager and DBManager, and applies the
 * saved night mode. After SPLASH_DELAY milliseconds it opens MainActivity when "isLoggedIn" is
 * stored as true, and LoginActivity otherwise. Its own context is wrapped by LocaleHelper with the
 * language "hu".
 */
package hu.welbetix.legendrally.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.utils.DBManager;
import hu.welbetix.legendrally.utils.LocaleHelper;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {

    private ImageView ivSplashLogo;
    /**
     * The value is 1500 ms, used both as the fade-in length and as the wait before switching
     * screens, so the hand-off comes just as the fade ends.
     */
    private final int SPLASH_DELAY = 1500;
    private Intent intent = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        Resources r = newBase.getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();

        Configuration conf = r.getConfiguration();
        conf.setLocale(new Locale("hu"));

        newBase.createConfigurationContext(conf);
        // Unlike LoginActivity and QuestActivity, this activity passes "hu" explicitly to
        // LocaleHelper.onAttach.
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "hu"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ivSplashLogo = findViewById(R.id.ivSplashLogo);
        Animation animation = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.fade_in);
        animation.setDuration(SPLASH_DELAY);
        ivSplashLogo.setAnimation(animation);

        // The manager is initialized here, before this activity's own getInstance call and before
        // LoginActivity starts, since LoginActivity also calls getInstance.
        SharedPrefsManager.initialize(getApplicationContext());
        SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();

        //1. DARKMODE
        if (sharedPrefsManager.getBoolean("darkMode", false)) {
            // Night mode is set before the next activity starts, so that activity opens in the
            // saved theme.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        DBManager.initializeInstance(getApplicationContext());

        //2. LOGIN CHECK
        if (sharedPrefsManager.getBoolean("isLoggedIn", false)) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }

        // The Handler is bound to the main thread's looper, so the switch runs on the UI thread
        // 1500 ms later. Calling finish removes the splash, so pressing back on the next screen
        // does not return here.
        new Handler().postDelayed(() -> {
            startActivity(intent);
            finish();
        }, SPLASH_DELAY);
    }
}
