/*
 * Draws a weather widget from WeatherSetModel data and keeps its click targets in step with
 * whether the main weather app is present. Custom broadcasts sent through sendBroadcastAction
 * arrive in onReceive and pick a rendering path, while lifecycle callbacks start or cancel
 * PeriodicRefreshReceiver's schedule. updateWeatherViews pushes a full layout first. It then
 * re-applies the skin, sends click bindings as separate partial updates and finally merges the
 * forecast views, so that order decides what the widget ends up showing.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.EventTracker;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.ColorUtils;
import com.brinedor.weather.widget.util.SharedPrefs;
import com.brinedor.weather.widget.util.TimeUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Home-screen widget. Every update here targets all instances of this provider through its
 * ComponentName, each time with a RemoteViews built fresh from R.layout.weather_widget. Only
 * updateWeatherViews starts with a full update; the others merge into what the widget shows.
 */
public class WidgetProvider extends AppWidgetProvider {
    /**
     * Set by updateWeatherViews once a model with a non-null WeatherModel arrives; onUpdate reads
     * it to decide whether to draw the cached data.
     */
    private boolean weatherLoaded = false;

    /**
     * Holds the background string last read from preferences by applyBackgroundSkin; only that
     * method uses it.
     */
    private String lastWidgetBackground;

    public static void sendBroadcastAction(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Setting the package keeps the broadcast to receivers inside this app; a failure to send
        // is printed and not rethrown.
        intent.setPackage(context.getPackageName());
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDeleted and onDisabled before the custom actions below are matched.
        super.onReceive(context, intent);
        final String action = intent.getAction();
        switch (action) {
            case "com.weather.widget.WidgetWithWeatherAndClock.ACTION_UPDATE_WEATHER":
                // A missing extra yields null, which updateWeatherViews ignores without touching
                // the widget.
                WeatherSetModel weatherSetModel = intent.getParcelableExtra("INTENT_KEY_DATA");
                updateWeatherViews(context, -1, weatherSetModel);
                break;
            case "com.weather.widget.WidgetWithWeatherAndClock.CLICK_REFRESH":
                EventTracker.trackEvent("点击刷新按钮");
                showRefreshingState(context);
                break;
            case "com.weather.widget.WidgetWithWeatherAndClock.INSTALLED_MAINAPP":
                // The main app is now installed, so the settings icon and content area are pointed
                // at the main-app actions.
                bindSettingsIcon(context);
                bindContentClick(context);
                break;
            case "com.weather.widget.WidgetWithWeatherAndClock.REMOVE_MAINAPP":
                EventTracker.trackEvent("移除主天气app");
                // Reverts both clicks to the widget's own CLICK_WIDGET handling now that the main
                // app is gone.
                bindLogoSettings(context);
                bindContentClickWithFallback(context);
                break;
            case "com.weather.widget.WidgetWithWeatherAndClock.CLICK_SKIN":
                applyBackgroundSkin(context);
                break;
        }
    }

    private void applyBackgroundSkin(Context context) {
        this.lastWidgetBackground = SharedPrefs.get(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        // A null or empty stored background leaves the current widget background unchanged.
        if(this.lastWidgetBackground != null && !this.lastWidgetBackground.equals("")) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            // The decoded bitmap is scaled with factor 2 before being set; the partial update then
            // touches only the background image.
            Bitmap bitmap = BitmapUtils.scaleBitmap(BitmapUtils.decodeBitmap(lastWidgetBackground), 2);
            remoteViews.setImageViewBitmap(R.id.widget_background, bitmap);
            ComponentName componentName = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(componentName), remoteViews);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each update restarts the alarm schedule, which also requests fresh data at once, before
        // the cached model is drawn.
        PeriodicRefreshReceiver.startPeriodicRefresh(context);

        // Falls back to the model cached in WeatherDataManager; with nothing cached the widget
        // keeps whatever it already shows.
        if (weatherLoaded == false) {
            WeatherSetModel weatherSetModel = WeatherDataManager.getInstance(context).getWeatherSetModel();
            if (weatherSetModel != null) {
                updateWeatherViews(context,0 ,weatherSetModel);
            }

        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventTracker.trackEvent("添加桌面小部件");
        // Runs when the first instance of this widget is placed, so the schedule starts as soon as
        // a widget exists.
        PeriodicRefreshReceiver.startPeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        EventTracker.trackEvent("移除桌面小部件");
        // Runs when the last instance is removed: stops the service client and cancels the alarm
        // before the base class finishes.
        WeatherClientService.stopClient(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }


    private void showRefreshingState(final Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        // Swaps the refresh icon for the spinner; INVISIBLE keeps the icon's space so the layout
        // does not shift while progress shows.
        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
        // Restarting the schedule also fires an immediate data request, which is the actual
        // refresh.
        PeriodicRefreshReceiver.startPeriodicRefresh(context);
        // The restore does not wait for data: after a fixed 5,000 ms it shows the icon again and
        // hides the spinner, whether or not new weather arrived.
        TimerTask restoreTask = new TimerTask() {
            @Override
            public void run() {
                final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                final ComponentName componentName = new ComponentName(context, WidgetProvider.class);
                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(componentName), remoteViews);
            }
        };

        // Each call creates a new Timer thread; the task runs once on it and pushes its own
        // partial update.
        new Timer().schedule(restoreTask, 5000);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(componentName), remoteViews);
    }

    public void updateWeatherViews(Context context, int appWidgetId, WeatherSetModel weatherSetModel) {

        if (weatherSetModel == null) return;
        WeatherModel weatherModel = weatherSetModel.getWeatherModel();
        if (weatherModel == null) return;
        // Set before the config check, so a null config still counts as loaded even though nothing
        // is drawn.
        weatherLoaded = true;
        WeatherConfig config = App.getInstance().getConfig();
        if (config == null) return;

        final ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);
        remoteViews.setTextViewText(R.id.city, weatherModel.getCity());
        // A full update replaces every instance's views with just these values, dropping earlier
        // partial changes such as background and click bindings, which is why applyBackgroundSkin
        // and bindClicks follow.
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
        applyBackgroundSkin(context);
        // Pixel size of the widget_sp dimension, passed as the text size for the rendered
        // temperature bitmap.
        int widgetSp = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);

        //当前天气图标和湿度指数紫外线指数
        remoteViews.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weatherModel.getWeatherIconID()));
        remoteViews.setTextViewText(R.id.tv_dumidity, String.valueOf(weatherModel.getHumidity()));
        remoteViews.setTextViewText(R.id.tv_uv, String.valueOf(weatherModel.getUvIndexValue()));
        // Unit 0 selects the plain getters and any other value the Fah ones; the same rule applies
        // to every temperature below.
        if (config.getTemperatureUnit() == 0)
            remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(weatherModel.getRealFeelTemp()));
        else
            remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(weatherModel.getRealFeelTempFah()));

        if (config.getTemperatureUnit() == 0) {
            // The cast truncates toward zero, so 23.7 shows as "23°" and -0.6 as "0°";
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtils.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()), ColorUtils.getTextColor(), widgetSp, android.graphics.Color.WHITE));
        } else {
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtils.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()), ColorUtils.getTextColor(), widgetSp, android.graphics.Color.WHITE));
        }

        // Must come after the full update above, since bindClicks sends its own partial updates
        // that the full update would otherwise wipe.
        bindClicks(context, remoteViews);

        //时刻天气
        WeatherHoursModel hoursModel = weatherSetModel.getHoursModel();
        if (hoursModel != null && hoursModel.getHourWeatherList() != null) {
            // Clearing the container first stops repeated updates from appending rows on top of
            // old ones.
            remoteViews.removeAllViews(R.id.ll_time_weather);
            // Keeps at most the first three hours: 24 entries give indices 0 to 2, and a list of
            // two is used whole.
            List<WeatherModel> hourWeatherList = hoursModel.getHourWeatherList().size() > 3 ? hoursModel.getHourWeatherList().subList(0, 3) : hoursModel.getHourWeatherList();
            for (int h = 0; h < hourWeatherList.size(); h++) {
                WeatherModel model = hourWeatherList.get(h);
                RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.hourly_item);
                if (config.getTemperatureUnit() == 0)
                    itemView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°", (int) model.getCurrentTemp()));
                else
                    itemView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°", (int) model.getCurrentTempFah()));
                // With the 12-hour setting a 13:05 entry shows as "1:05", otherwise as "13:05";
                // formatTime also gets the entry's time zone model.
                String pattern = TimeUtils.is12HourFormat() ? "h:mm" : "HH:mm";
                itemView.setTextViewText(R.id.item_week, TimeUtils.formatTime(model.getDt(), pattern, model.getTimeZoneModel()));
                itemView.setImageViewResource(R.id.item_weather, getWeatherIconRes(model.getWeatherIconID()));

                remoteViews.addView(R.id.ll_time_weather, itemView);
            }
        }

        //近四天天气
        WeatherDailyModel dailyModel = weatherSetModel.getDailyModel();
        if (dailyModel != null && dailyModel.getWeathers() != null) {
            remoteViews.removeAllViews(R.id.ll_week_weather);
            // Caps at four days: the first fills the header max/min and the rest become up to
            // three rows, so seven days yield the header plus days 1 to 3.
            List<WeatherDailyModel.WeatherDailyInfo> weekWeatherList = dailyModel.getWeathers().size() > 4 ? dailyModel.getWeathers().subList(0, 4) : dailyModel.getWeathers();
            for (int i = 0; i < weekWeatherList.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo info = weekWeatherList.get(i);
                // Index 0 never becomes a row; its values go to the header fields on the main
                // view.
                if (i == 0) {
                    if (config.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.tv_max, String.format(Locale.ENGLISH, "%d°", (int) info.getTempMax()));
                        remoteViews.setTextViewText(R.id.tv_min, String.format(Locale.ENGLISH, "%d°", (int) info.getTempMin()));
                    } else {
                        remoteViews.setTextViewText(R.id.tv_max, String.format(Locale.ENGLISH, "%d°", (int) info.getTempMaxFah()));
                        remoteViews.setTextViewText(R.id.tv_min, String.format(Locale.ENGLISH, "%d°", (int) info.getTempMinFah()));
                    }
                } else {
                    RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.item);
                    if (config.getTemperatureUnit() == 0) {
                        // Each row shows max and min in one string, e.g. 28.4 and 17.9 give
                        // "28°/17°".
                        itemView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMax(), (int) info.getTempMin()));
                    } else {
                        itemView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMaxFah(), (int) info.getTempMinFah()));
                    }
                    itemView.setTextViewText(R.id.item_week, TimeUtils.formatWeekday(info.getDt()));
                    itemView.setImageViewResource(R.id.item_weather, getWeatherIconRes(info.getWeatherIconID()));

                    remoteViews.addView(R.id.ll_week_weather, itemView);
                }

            }
        }

        // Merges the assembled views, including the refresh click that bindClicks set on
        // them.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(componentName), remoteViews);
    }

    /**
     * Ids 1 to 19 have a case, and anything else, including 0 and negatives, falls to the clear
     * image. Several ids share an image: 11 to 14 and 19 all map to rain, and 15, 17 and 18 map to
     * snow.
     */
    public int getWeatherIconRes(int iconID) {

        int iconResID = R.mipmap.clear;
        switch (iconID) {
            case 1:
                iconResID = R.mipmap.nt_clear;
                break;
            case 2:
                iconResID = R.mipmap.fewclouds;
                break;
            case 3:
                iconResID = R.mipmap.nt_fewclouds;
                break;
            case 4:
                iconResID = R.mipmap.scatteredclouds;
                break;
            case 5:
                iconResID = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                iconResID = R.mipmap.brokenclouds;
                break;
            case 7:
                iconResID = R.mipmap.brokenclouds;
                break;
            case 8:
                iconResID = R.mipmap.fog;
                break;
            case 9:
                iconResID = R.mipmap.fog;
                break;
            case 10:
                iconResID = R.mipmap.hazy;
                break;
            case 11:
                iconResID = R.mipmap.rain;
                break;
            case 12:
                iconResID = R.mipmap.rain;
                break;
            case 13:
                iconResID = R.mipmap.rain;
                break;
            case 14:
                iconResID = R.mipmap.rain;
                break;
            case 15:
                iconResID = R.mipmap.snow;
                break;
            case 16:
                iconResID = R.mipmap.tstorms;
                break;
            case 17:
                iconResID = R.mipmap.snow;
                break;
            case 18:
                iconResID = R.mipmap.snow;
                break;
            case 19:
                iconResID = R.mipmap.rain;
                break;

            default:
                iconResID = R.mipmap.clear;
                break;
        }
        return iconResID;
    }

    /**
     * If the package has no launch intent, the null dereference is caught and printed and nothing
     * opens.
     */
    public void launchMainApp(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent i = pm.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP with
            // SINGLE_TOP reuses an existing top instance instead of stacking a copy.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Used when the main app is absent: shows the logo in the settings slot and routes its click
     * to the service's CLICK_WIDGET action.
     */
    public void bindLogoSettings(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        views.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            // Every service PendingIntent here uses request code 0; they stay distinct because
            // their actions differ, and FLAG_UPDATE_CURRENT refreshes an existing match in place.
            views.setOnClickPendingIntent(R.id.iv_setting,
                    PendingIntent.getService(context, 0,
                            new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WidgetWithWeatherAndClock.CLICK_WIDGET"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(componentName), views);
    }

    /**
     * Used when the main app is installed: shows the settings icon and sends its click to the
     * service as CLICK_SETTING.
     */
    public void bindSettingsIcon(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        views.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        views.setOnClickPendingIntent(R.id.iv_setting,
                PendingIntent.getService(context, 0,
                        new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WidgetWithWeatherAndClock.CLICK_SETTING"),
                        PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(componentName), views);
    }


    /**
     * Binds the whole content area to CLICK_WIDGET, printing any failure to create the
     * PendingIntent instead of throwing it.
     */
    public void bindContentClickWithFallback(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        try {
            views.setOnClickPendingIntent(R.id.relativeLayout,
                    PendingIntent.getService(context, 0,
                            new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WidgetWithWeatherAndClock.CLICK_WIDGET"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(componentName), views);
    }

    /**
     * Same binding as bindContentClickWithFallback, but an exception here propagates to the
     * caller.
     */
    public void bindContentClick(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        views.setOnClickPendingIntent(R.id.relativeLayout,
                PendingIntent.getService(context, 0,
                        new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WidgetWithWeatherAndClock.CLICK_WIDGET"),
                        PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(componentName), views);
    }

    /**
     * Settings and content bindings go out through their own partial updates. Only the refresh
     * click lands on the caller's remoteViews, which are merged later.
     */
    private void bindClicks(Context context, RemoteViews remoteViews) {
        // Readiness picks the logo or the settings icon, and each choice is pushed to all
        // instances at once.
        if (!AppUtils.isAppReady(context)) {
            bindLogoSettings(context);
        } else {
            bindSettingsIcon(context);
        }
        if (!AppUtils.isAppReady(context)) {
            bindContentClickWithFallback(context);
        } else {
            bindContentClick(context);
        }

        // The refresh click is addressed to WeatherClientService, not to this provider's broadcast
        // of the same action name.
        Intent i = new Intent(context, WeatherClientService.class);
        i.setAction("com.weather.widget.WidgetWithWeatherAndClock.CLICK_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh,
                PendingIntent.getService(context, 0,
                        i,
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }


}
