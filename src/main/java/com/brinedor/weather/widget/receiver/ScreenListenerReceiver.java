/*
 * Lets at most one screen-on event through every ten minutes. Each event let through either
 * restarts the periodic refresh, which also fetches weather at once, or, when AppUtils says the
 * app is not ready, asks the widget to show its refreshing state.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.SharedPrefs;

public class ScreenListenerReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenListenerReceiver";
    private static final long MIN_REFRESH_INTERVAL_MS = 10 * 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                onScreenOn(context);
                break;
            case Intent.ACTION_SCREEN_OFF:
                break;
        }
    }

    private void onScreenOn(Context context) {
        long lastTimeMillis = SharedPrefs.get(context, "screen_on", 0L);
        long currentTimeMillis = System.currentTimeMillis();
        // The default of 0 lets the first screen-on pass. If the last handled one was 5 minutes
        // ago, 300,000 < 600,000 and the method returns without saving, so the window counts from
        // the last handled event.
        if (currentTimeMillis - lastTimeMillis < MIN_REFRESH_INTERVAL_MS) {
            return;
        }

        SharedPrefs.put(context, "screen_on", currentTimeMillis);

        if (AppUtils.isAppReady(context)) {
            PeriodicRefreshReceiver.startPeriodicRefresh(context);
        } else {
            WidgetProvider.sendBroadcastAction(context, "com.weather.widget.WidgetWithWeatherAndClock.CLICK_REFRESH");
        }
    }
}
