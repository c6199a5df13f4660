/*
 * Schedules and cancels a repeating wake-up alarm whose PendingIntent sends WeatherClientService
 * the periodic action. When that action reaches this receiver as a broadcast, it is forwarded to
 * the service as a weather-data request. startPeriodicRefresh asks for data at once and restarts
 * the 30-minute schedule. cancelPeriodicRefresh removes the alarm by rebuilding an equal
 * PendingIntent.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.SdkCheck;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

public class PeriodicRefreshReceiver extends BroadcastReceiver {
    public static final int MILLIS_PER_SECOND = 1000;
    public static final int MILLIS_PER_MINUTE = 60000;
    public static final int MILLIS_PER_HOUR = 3600000;
    public static final long LARGE_THRESHOLD = 1000L * 1000;

    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.WidgetWithWeatherAndClock.receiver.action.widget.PERIODIC_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SdkCheck.isSupported()) return;
        if (!AppUtils.isConfigured(context)) return;

        if (intent == null) return;

        final String action = intent.getAction();
        if (action == null) return;
        switch (action) {
            case PERIODIC_ALARM_ACTION:
                WeatherClientService.sendRequest(context, "com.weather.widget.WidgetWithWeatherAndClockservice.REQUEST_WEATHER_DAT");
                break;
        }
    }

    public static void startPeriodicRefresh(Context context) {
        if (!SdkCheck.isSupported()) {
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        WeatherClientService.sendRequest(context, "com.weather.widget.WidgetWithWeatherAndClockservice.REQUEST_WEATHER_DAT");

        // 30 × 60,000 = 1,800,000 ms, used both as the delay to the first alarm and as the repeat
        // interval.
        long sched = 30 * MILLIS_PER_MINUTE;
        final PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                .setAction(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first means each call measures the new schedule from now, not from the time
        // of an earlier call.
        am.cancel(pi);
        // Elapsed time since boot ignores wall-clock changes, WAKEUP wakes the device, and the
        // inexact variant lets the system shift delivery to batch alarms.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + sched,
                sched,
                pi);
    }

    public static void cancelPeriodicRefresh(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Alarm matching uses the component, action and request code 0, not the flag, so this
        // finds the alarm set by startPeriodicRefresh.
        final PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                .setAction(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION), PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);
    }
}
