package com.zaltedor.openvpn.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import java.util.Arrays;
import java.util.Locale;

public class Util {

    /**
     * True for an ISO 3166 country code, in any case.
     */
    public static boolean countryCodeExists(String code) {
        return code != null && Arrays.asList(Locale.getISOCountries()).contains(code.toUpperCase(Locale.ROOT));
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True while the system may stop the app in the background to save battery (from M).
     */
    public static boolean batteryOptimizing(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return !pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * True while Data Saver restricts the app's background data (from N).
     */
    public static boolean dataSaving(Context context) {
        return getConnectivityManager(context).getRestrictBackgroundStatus()
                == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
