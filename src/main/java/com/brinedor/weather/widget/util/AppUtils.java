package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.App;

public class AppUtils {
    public static final String MAIN_APP = "com.brinedor.temperature.weather";

    /**
     * True when the main weather app is installed.
     */
    public static boolean isAppReady(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MAIN_APP, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True once the main app has handed the widget its WeatherConfig.
     */
    public static boolean isConfigured(Context context) {
        return App.getInstance().getConfig() != null;
    }
}
