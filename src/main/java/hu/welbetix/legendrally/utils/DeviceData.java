package hu.welbetix.legendrally.utils;

import android.os.Build;

import hu.welbetix.legendrally.BuildConfig;

public class DeviceData {

    /**
     * Describes the device and app version for the server, e.g. "Google Pixel 7, Android 14 (34), app 2.0 (19)".
     */
    public static String getData() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + "), app "
                + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
    }
}
