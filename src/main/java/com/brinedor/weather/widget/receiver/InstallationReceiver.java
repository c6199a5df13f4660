/*
 * Reacts to install and removal broadcasts for one fixed package, the main weather app. The first
 * recorded install sets a persisted flag, logs an event and tells WidgetProvider to switch its
 * click bindings. When AppUtils reports the app ready, it also opens the app and starts the
 * periodic refresh. Removal logs an event and tells the widget to fall back to its own bindings.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.EventTracker;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.SharedPrefs;

public class InstallationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getData() == null) {
            return;
        }
        String action = intent.getAction();
        // For package broadcasts the data URI has the form package:<name>, so the scheme-specific
        // part is the package name.
        String packageName = intent.getData().getSchemeSpecificPart();

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                // The first_installed flag is never cleared here, so only the first install is
                // handled, and a reinstall after removal skips this block.
                if ("com.brinedor.temperature.weather".equals(packageName) && !SharedPrefs.get(context, "first_installed", false)) {
                    SharedPrefs.put(context, "first_installed", true);
                    EventTracker.trackEvent("激活天气主app");
                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.WidgetWithWeatherAndClock.INSTALLED_MAINAPP");
                    if (AppUtils.isAppReady(context)) {
                        PackageManager pm = context.getPackageManager();
                        // If the package has no launch intent, the resulting exception is
                        // swallowed and the refresh schedule below still starts.
                        try {
                            Intent i = pm.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(i);
                        } catch (Exception e) {
                        }
                        PeriodicRefreshReceiver.startPeriodicRefresh(context);
                    }
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    EventTracker.trackEvent("移除主天气app");
                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.WidgetWithWeatherAndClock.REMOVE_MAINAPP");
                }
                break;
        }

    }
}
