package com.brinedor.weather.widget.util;

import android.text.format.DateFormat;

import com.brinedor.weather.ipc.data.api.TimeZoneModel;
import com.brinedor.weather.widget.App;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
    /**
     * Follows the device's 12/24-hour setting.
     */
    public static boolean is12HourFormat() {
        return !DateFormat.is24HourFormat(App.getInstance());
    }

    /**
     * Shows dt, in Unix seconds, with the pattern in the place's time zone.
     */
    public static String formatTime(long dt, String pattern, TimeZoneModel zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(zone.getTimeZoneId()));
        return format.format(new Date(dt * 1000));
    }

    /**
     * dt's short weekday name, such as "Mon".
     */
    public static String formatWeekday(long dt) {
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }
}
