package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * No analytics service is rebuilt here: each event goes to the Android log, nothing more.
 */
public class EventTracker {
    public static void trackEvent(String event) {
        Log.i("EventTracker", event);
    }
}
