/*
 * Wraps one private SharedPreferences file in a lazily created singleton with typed getters and
 * setters. initialize creates the instance, and getInstance hands it out but throws until
 * initialize has run. Both are synchronized so that all threads share one instance. Every setter
 * writes with apply, so a value can be read back at once while the disk write finishes later.
 */
package hu.welbetix.legendrally.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One shared preferences file for the whole app. initialize must run once (SplashActivity and the
 * services do it) before getInstance is used.
 */
public class SharedPrefsManager {

    /**
     * LocaleHelper opens the same file name, so its language key lives alongside these keys.
     */
    private static final String PREFS_NAME = "LegendRally";
    private static SharedPrefsManager uniqueInstance = null;
    private final SharedPreferences mPrefs;

    private SharedPrefsManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Later calls keep the first instance.
     */
    public static synchronized void initialize(Context context) {
        if (uniqueInstance == null) {
            uniqueInstance = new SharedPrefsManager(context);
        }
    }

    public static synchronized SharedPrefsManager getInstance() {
        if (uniqueInstance == null) {
            // Throwing here exposes a missing initialize call instead of returning a null
            // instance.
            throw new IllegalStateException("SharedPrefsManager is not initialized");
        }
        return uniqueInstance;
    }

    public String getString(String key) {
        // A missing key reads as an empty string.
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void setString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public float getFloat(String key, float defValue) {
        return mPrefs.getFloat(key, defValue);
    }

    public void setFloat(String key, float value) {
        mPrefs.edit().putFloat(key, value).apply();
    }

    public void removeKey(String key) {
        // After removal, reads return the default value they are given.
        mPrefs.edit().remove(key).apply();
    }
}
