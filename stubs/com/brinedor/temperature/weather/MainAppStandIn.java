package com.brinedor.temperature.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.AppUtils;

/**
 * Stand-in for the main weather app, another program that isn't rebuilt here: the Messenger of
 * its bound weather service, which answers each request with the weather and config its caller
 * gave it, and its launch activity.
 */
public class MainAppStandIn extends Handler {
    private final WeatherSetModel weather;
    private final WeatherConfig config;

    public MainAppStandIn(WeatherSetModel weather, WeatherConfig config) {
        super(Looper.getMainLooper());
        this.weather = weather;
        this.config = config;
    }

    @Override
    public void handleMessage(Message request) {
        Message reply = Message.obtain();
        reply.getData().putParcelable("INTENT_KEY_DATA", weather);
        reply.getData().putParcelable(WeatherClientService.KEY_CONFIG, config);
        try {
            request.replyTo.send(reply);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Installs the main app in Robolectric's host: its service for the widget's bind, and its
     * launch activity in the package manager.
     */
    public void install(Application app) throws PackageManager.NameNotFoundException {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(WeatherClientService.BIND_ACTION).setPackage(AppUtils.MAIN_APP),
                new ComponentName(AppUtils.MAIN_APP, AppUtils.MAIN_APP + ".WeatherService"),
                new Messenger(this).getBinder());
        ComponentName launcher = new ComponentName(AppUtils.MAIN_APP, AppUtils.MAIN_APP + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }
}
