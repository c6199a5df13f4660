/*
 * A started service in the widget's app that turns widget and alarm intents into weather requests,
 * redraw broadcasts back to WidgetProvider, or a launch of the main app. A request binds once to
 * the main app's service and sends it an empty Message whose replyTo is this service's own
 * Messenger. The reply's weather set is cached in WeatherDataManager and its config in App, and a
 * package-limited broadcast then asks the widget to redraw. mainApp and bound keep the connection
 * state between starts.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.SharedPrefs;

/**
 * The widget's client of the main weather app. Requests bind to the main app's service and go
 * over a Messenger; the reply holds the WeatherSetModel ("INTENT_KEY_DATA") and the WeatherConfig.
 */
public class WeatherClientService extends Service {
    public static final String BIND_ACTION = "com.brinedor.temperature.weather.action.WEATHER_SERVICE";
    public static final String KEY_CONFIG = "KEY_CONFIG";

    private Messenger mainApp;
    private boolean bound = false;

    /**
     * The handler runs on the main looper, as do ServiceConnection callbacks, so onWeather and the
     * connection callbacks share one thread and mainApp is only touched there.
     */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onWeather(msg.getData());
        }
    });

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mainApp = new Messenger(service);
            askForWeather();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bound stays true, so requestWeather neither asks nor binds again until the kept
            // binding reconnects and onServiceConnected asks anew.
            mainApp = null;
        }
    };

    public static void sendRequest(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stopClient(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        switch (intent.getAction()) {
            case "com.weather.widget.WidgetWithWeatherAndClockservice.REQUEST_WEATHER_DAT":
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                requestWeather();
                break;
            case "com.weather.widget.WidgetWithWeatherAndClock.CLICK_REFRESH":
                WidgetProvider.sendBroadcastAction(this, "com.weather.widget.WidgetWithWeatherAndClock.CLICK_REFRESH");
                break;
            case "com.weather.widget.WidgetWithWeatherAndClock.CLICK_WIDGET":
            case "com.weather.widget.WidgetWithWeatherAndClock.CLICK_SETTING":
                new WidgetProvider().launchMainApp(this);
                break;
            case "com.weather.widget.WidgetWithWeatherAndClock.CLICK_SKIN":
                // The main app hands the chosen background over as a Base64 image.
                SharedPrefs.put(this, "KEY_LASTEST_WIDGET_BACKGROUND", intent.getStringExtra("KEY_LASTEST_WIDGET_BACKGROUND"));
                WidgetProvider.sendBroadcastAction(this, "com.weather.widget.WidgetWithWeatherAndClock.CLICK_SKIN");
                break;
        }
        // START_NOT_STICKY: after the process is killed, the service is not recreated unless new
        // starts are pending.
        return START_NOT_STICKY;
    }

    /**
     * Asks at once when connected; else binds, and onServiceConnected asks. An absent main app
     * fails the bind.
     */
    private void requestWeather() {
        if (mainApp != null) {
            askForWeather();
        } else if (!bound) {
            // bound records whether the bind was accepted; a false result leaves it false, so the
            // next request tries to bind again.
            bound = bindService(new Intent(BIND_ACTION).setPackage(AppUtils.MAIN_APP), connection, BIND_AUTO_CREATE);
        }
    }

    private void askForWeather() {
        Message msg = Message.obtain();
        msg.replyTo = replyTo;
        try {
            // The message carries no data; only replyTo tells the main app where to answer. A
            // RemoteException, as when the main app's process has died, is printed and the request
            // is not retried.
            mainApp.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void onWeather(Bundle data) {
        // Without the widget's class loader the Bundle could not rebuild WeatherSetModel and
        // WeatherConfig when it unparcels them.
        data.setClassLoader(getClassLoader());
        WeatherSetModel weatherSetModel = data.getParcelable("INTENT_KEY_DATA");
        App.getInstance().setConfig(data.getParcelable(KEY_CONFIG));
        // Config and cache are set before the broadcast, so a receiver that reads App or
        // WeatherDataManager sees the new values.
        WeatherDataManager.getInstance(this).setWeatherSetModel(weatherSetModel);
        Intent intent = new Intent("com.weather.widget.WidgetWithWeatherAndClock.ACTION_UPDATE_WEATHER");
        intent.setPackage(getPackageName());
        intent.putExtra("INTENT_KEY_DATA", weatherSetModel);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        if (bound) {
            // unbindService throws for a connection that was never bound, hence the check on
            // bound.
            unbindService(connection);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
