package hu.welbetix.legendrally.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Keeps the chosen UI language and applies it to each screen's base context. It reads its own
 * preferences, because attachBaseContext runs before SharedPrefsManager is initialized.
 */
public class LocaleHelper {

    private static final String PREFS_NAME = "LegendRally";
    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    public static Context onAttach(Context context) {
        return onAttach(context, Locale.getDefault().getLanguage());
    }

    /**
     * The saved language wins; defaultLanguage is used, and saved, only when none is stored.
     */
    public static Context onAttach(Context context, String defaultLanguage) {
        return setLocale(context, getLanguage(context, defaultLanguage));
    }

    public static String getLanguage(Context context) {
        return getLanguage(context, Locale.getDefault().getLanguage());
    }

    private static String getLanguage(Context context, String defaultLanguage) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(SELECTED_LANGUAGE, defaultLanguage);
    }

    /**
     * Saves the language and returns a context whose resources use it.
     */
    public static Context setLocale(Context context, String language) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(SELECTED_LANGUAGE, language).apply();

        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
