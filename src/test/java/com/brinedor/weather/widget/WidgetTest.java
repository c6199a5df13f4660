/*
 * Drives the widget under Robolectric through each path a user or the system can trigger, then
 * checks what it shows and what it starts. Widgets are placed through the shadow AppWidgetManager,
 * which runs WidgetProvider's update. Robolectric only records service starts, so run feeds a
 * chosen intent to one WeatherClientService, and idle drains the main looper so queued broadcasts
 * and Messenger replies are handled. Replies from the main app come from MainAppStandIn; otherwise
 * data is seeded straight into App and WeatherDataManager.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.temperature.weather.MainAppStandIn;
import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.TimeZoneModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final String PREFIX = "com.weather.widget.WidgetWithWeatherAndClock";
    /**
     * PREFIX has no dot before "service", so this equals the request literal that
     * WeatherClientService.onStartCommand matches.
     */
    private static final String REQUEST = PREFIX + "service.REQUEST_WEATHER_DAT";
    /**
     * Base64 image text handed over as the skin; it is compared as given, and only the size of the
     * drawn bitmap is checked.
     */
    private static final String PNG_4x2 = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAEElEQVR42mNQaDgARwzIHACKGgsBJYizrgAAAABJRU5ErkJggg==";

    private Application app;
    private int widgetId;
    /**
     * Built on first use and then reused within a test, so bound and mainApp carry over between
     * starts as they would in one live service.
     */
    private ServiceController<WeatherClientService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The singleton is static and would keep one test's cached weather for the next; clearing
        // it makes each test start with none, which absentMainAppLeavesWidgetAndLaunchesNothing
        // checks.
        ReflectionHelpers.setStaticField(WeatherDataManager.class, "instance", null);
        // A full update shows only its own views, as when the host rebuilds the widget.
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
    }

    /**
     * count must be at least 1, or hours.get(0) throws. Hour i is at 20.7 + i °C and 3600·i
     * seconds after the first; day i has a high of 25.9 + i and a low of 14.2. Unlike WidgetStart,
     * the hourly list also contains entry 0, the current weather.
     */
    private static WeatherSetModel weather(int count) {
        List<WeatherModel> hours = new ArrayList<>();
        List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            hours.add(new WeatherModel("Oslo", i + 1, 60, 2, 10, 20.7 + i, 1765890000L + 3600 * i, new TimeZoneModel("Asia/Tokyo")));
            days.add(new WeatherDailyModel.WeatherDailyInfo(25.9 + i, 14.2, 1765890000L + 86400 * i, 11));
        }
        return new WeatherSetModel(hours.get(0), new WeatherHoursModel(hours), new WeatherDailyModel(days));
    }

    /** Places the widget with weather cached and configured, so onUpdate draws it. */
    private void placeWithWeather(int unit) {
        // Config and cache are set before placing, because the update that createWidget runs draws
        // from them.
        App.getInstance().setConfig(new WeatherConfig(unit));
        WeatherDataManager.getInstance(app).setWeatherSetModel(weather(5));
        place();
    }

    private void place() {
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.weather_widget);
    }

    private View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(id);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(view(id), id);
    }

    private int iconOf(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStartedAction() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getAction();
    }

    /** Does Android's part: runs the one WeatherClientService with an intent it was started with. */
    private void run(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(WeatherClientService.class).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void placingRequestsWeatherSchedulesAlarmAndDrawsCachedWeather() {
        placeWithWeather(0);

        assertEquals("Oslo", text(R.id.city));
        // Placing also queued a weather request and set a repeating alarm every 30 × 60000 =
        // 1,800,000 ms whose PendingIntent carries the periodic action.
        assertEquals(REQUEST, nextStartedAction());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(30 * 60000L, alarm.getIntervalMs());
        assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void updateDrawsWeatherInCelsiusWithThreeRowsEachAndBindsRefresh() {
        place();
        App.getInstance().setConfig(new WeatherConfig(0));
        // TIME_12_24 is the setting that DateFormat.is24HourFormat reads, so the hour is expected
        // in 24-hour form, 22:00.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        // Nothing is cached after setUp, so the drawn weather can only come from this broadcast's
        // extra.
        app.sendBroadcast(new Intent(PREFIX + ".ACTION_UPDATE_WEATHER").setPackage(app.getPackageName())
                .putExtra("INTENT_KEY_DATA", weather(5)));
        idle();

        assertEquals("Oslo", text(R.id.city));
        assertEquals("60", text(R.id.tv_dumidity));
        assertEquals("2", text(R.id.tv_uv));
        // tv_temp shows realFeelTemp, 10, not the 20.7 current temperature.
        assertEquals("10", text(R.id.tv_temp));
        assertEquals(R.mipmap.nt_clear, iconOf(R.id.icon_weather));
        // Today's high of 25.9 and low of 14.2 are expected with their fractions dropped.
        assertEquals("25°", text(R.id.tv_max));
        assertEquals("14°", text(R.id.tv_min));
        ViewGroup hours = (ViewGroup) view(R.id.ll_time_weather);
        ViewGroup days = (ViewGroup) view(R.id.ll_week_weather);
        // Five hours and five days are sent, but only three rows of each are expected.
        assertEquals(3, hours.getChildCount());
        assertEquals("20°", text(hours.getChildAt(0), R.id.item_temp));
        assertEquals("22:00", text(hours.getChildAt(0), R.id.item_week));
        assertEquals(3, days.getChildCount());
        // Taken together with the Fahrenheit row in alarmAsksMainAppAndDrawsItsWeather, only the
        // second day (26.9 and 14.2) with fractions dropped fits both expected rows.
        assertEquals("26°/14°", text(days.getChildAt(0), R.id.item_temp));
        assertEquals(View.GONE, view(R.id.loading_error).getVisibility());
        // Placing and the update left starts queued; clearing them makes the click's start the
        // next one read.
        shadowOf(app).clearStartedServices();
        // A click only starts WeatherClientService with the click action; the service is not run
        // here.
        view(R.id.iv_refresh).performClick();
        assertEquals(PREFIX + ".CLICK_REFRESH", nextStartedAction());
        view(R.id.iv_setting).performClick();
        assertEquals(PREFIX + ".CLICK_WIDGET", nextStartedAction());
    }

    @Test
    public void alarmAsksMainAppAndDrawsItsWeather() throws Exception {
        new MainAppStandIn(weather(2), new WeatherConfig(1)).install(app);
        place();
        shadowOf(app).clearStartedServices();

        // Runs the alarm's own saved intent, so the action tested is exactly the one the scheduled
        // PendingIntent would deliver.
        run(shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent());
        // Idling delivers the Messenger reply and then the redraw broadcast that onWeather sends.
        idle();

        assertEquals(1, App.getInstance().getConfig().getTemperatureUnit());
        assertEquals("Oslo", WeatherDataManager.getInstance(app).getWeatherSetModel().getWeatherModel().getCity());
        assertEquals("Oslo", text(R.id.city));
        // realFeelTemp of 10 °C in Fahrenheit: 10 × 9 / 5 + 32 = 50.
        assertEquals("50", text(R.id.tv_temp));
        // The second day's 26.9 and 14.2 °C are 80.42 and 57.56 °F; with the fractions dropped,
        // that is 80 and 57.
        assertEquals("80°/57°", text(((ViewGroup) view(R.id.ll_week_weather)).getChildAt(0), R.id.item_temp));
    }

    @Test
    public void absentMainAppLeavesWidgetAndLaunchesNothing() {
        // Makes bindService return false for the main app's action, so the request gets no
        // connection.
        shadowOf(app).declareActionUnbindable(WeatherClientService.BIND_ACTION);
        place();
        // The start queued by placing is the weather request; with the bind refused, no reply
        // comes and nothing is cached.
        run(shadowOf(app).getNextStartedService());

        assertEquals(View.VISIBLE, view(R.id.loading_error).getVisibility());
        assertNull(WeatherDataManager.getInstance(app).getWeatherSetModel());
        view(R.id.iv_setting).performClick();
        // This start is CLICK_WIDGET, which leads to launchMainApp, and with the main app absent
        // no activity is expected.
        run(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refreshClickShowsSpinnerRequestsAndHidesSpinnerAfterFiveSeconds() throws Exception {
        placeWithWeather(0);
        shadowOf(app).clearStartedServices();

        view(R.id.iv_refresh).performClick();
        // Running CLICK_REFRESH only sends a broadcast to WidgetProvider; idling delivers it,
        // which shows the spinner and queues a fresh request.
        run(shadowOf(app).getNextStartedService());
        idle();

        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals(REQUEST, nextStartedAction());
        // Real time has to pass here, and the main looper is not idled again before the checks, so
        // the spinner is expected to reset without that.
        Thread.sleep(5500);
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals("Oslo", text(R.id.city));
    }

    @Test
    public void settingsClickLaunchesMainApp() throws Exception {
        new MainAppStandIn(weather(1), new WeatherConfig(0)).install(app);
        // MainAppStandIn is installed first, so there is a main app for the settings click to
        // launch.
        placeWithWeather(0);
        shadowOf(app).clearStartedServices();

        view(R.id.iv_setting).performClick();
        run(shadowOf(app).getNextStartedService());

        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(AppUtils.MAIN_APP, launched.getComponent().getPackageName());
    }

    @Test
    public void mainAppInstalledOnceShowsSettingsLaunchesItAndRefreshes() throws Exception {
        new MainAppStandIn(weather(1), new WeatherConfig(0)).install(app);
        place();
        shadowOf(app).clearStartedServices();
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + AppUtils.MAIN_APP));

        // The same ACTION_PACKAGE_ADDED intent is delivered twice, and the second delivery must
        // open nothing.
        new InstallationReceiver().onReceive(app, added);
        idle();

        assertEquals(R.mipmap.icon_settings, iconOf(R.id.iv_setting));
        assertEquals(AppUtils.MAIN_APP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(REQUEST, nextStartedAction());
        // Once installed, a click on the widget body starts CLICK_WIDGET too.
        view(R.id.relativeLayout).performClick();
        assertEquals(PREFIX + ".CLICK_WIDGET", nextStartedAction());
        new InstallationReceiver().onReceive(app, added);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mainAppRemovedShowsLogo() {
        place();
        // Marks the main app as installed through the widget's own broadcast, so that the removal
        // below has a state to undo.
        WidgetProvider.sendBroadcastAction(app, PREFIX + ".INSTALLED_MAINAPP");
        idle();
        shadowOf(app).clearStartedServices();

        new InstallationReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + AppUtils.MAIN_APP)));
        idle();

        assertEquals(R.mipmap.weather_logo, iconOf(R.id.iv_setting));
        view(R.id.iv_setting).performClick();
        assertEquals(PREFIX + ".CLICK_WIDGET", nextStartedAction());
    }

    @Test
    public void skinFromMainAppShowsAsHalfSizeBackground() {
        placeWithWeather(0);

        // Hands the skin to the service the way the main app would; the service stores it and
        // broadcasts CLICK_SKIN to trigger a redraw.
        run(new Intent(app, WeatherClientService.class).setAction(PREFIX + ".CLICK_SKIN")
                .putExtra("KEY_LASTEST_WIDGET_BACKGROUND", PNG_4x2));
        idle();

        assertEquals(PNG_4x2, SharedPrefs.get(app, "KEY_LASTEST_WIDGET_BACKGROUND", null));
        assertEquals("Oslo", text(R.id.city));
        // Redraws directly so the background is drawn from the stored skin and can be read back.
        new WidgetProvider().updateWeatherViews(app, 0, weather(1));
        Bitmap background = ((BitmapDrawable) ((ImageView) view(R.id.widget_background)).getDrawable()).getBitmap();
        assertEquals(2, background.getWidth());
        assertEquals(1, background.getHeight());
    }

    @Test
    public void periodicBroadcastRequestsOnlyOnSupportedSdkOnceConfigured() {
        // setPackage makes the broadcast explicit to this app, so a manifest-declared receiver
        // still receives it.
        Intent alarm = new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION).setPackage(app.getPackageName());
        app.sendBroadcast(alarm);
        idle();
        // No config has been set yet, so the periodic broadcast must start nothing.
        assertNull(nextStartedAction());

        App.getInstance().setConfig(new WeatherConfig(0));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static final; ReflectionHelpers overwrites it for this one broadcast, and
        // finally restores it even if delivery throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SdkCheck.MIN_SDK - 1);
        try {
            app.sendBroadcast(alarm);
            idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(nextStartedAction());

        app.sendBroadcast(alarm);
        idle();
        assertEquals(REQUEST, nextStartedAction());
    }

    @Test
    public void screenOnRefreshesAtMostOncePerTenMinutes() throws Exception {
        // No widget is placed: App.onCreate registers ScreenListenerReceiver, so SCREEN_ON reaches
        // it anyway.
        new MainAppStandIn(weather(1), new WeatherConfig(0)).install(app);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(REQUEST, nextStartedAction());

        // The second SCREEN_ON comes at once, well inside ten minutes, so it must start nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNull(nextStartedAction());
    }

    @Test
    public void lastWidgetRemovedStopsClientAndCancelsAlarm() {
        place();

        // ACTION_APPWIDGET_DISABLED is the broadcast sent when the last widget instance is
        // removed; it must stop the service and cancel the alarm that placing set.
        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

        assertEquals(WeatherClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void weatherIconIdsMapToTheirIcons() {
        WidgetProvider provider = new WidgetProvider();
        assertEquals(R.mipmap.clear, provider.getWeatherIconRes(0));
        assertEquals(R.mipmap.brokenclouds, provider.getWeatherIconRes(7));
        assertEquals(R.mipmap.tstorms, provider.getWeatherIconRes(16));
        assertEquals(R.mipmap.rain, provider.getWeatherIconRes(19));
        // Ids 0 and 20 both lie outside the 1–19 range noted on WeatherModel's constructor, and
        // both are expected to give the clear icon.
        assertEquals(R.mipmap.clear, provider.getWeatherIconRes(20));
    }

    @Test
    public void weatherSurvivesParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(weather(2), 0);
        // Rewinds so the read starts where the write began.
        parcel.setDataPosition(0);
        WeatherSetModel copy = parcel.readParcelable(WeatherSetModel.class.getClassLoader());

        WeatherModel hour = copy.getHoursModel().getHourWeatherList().get(1);
        assertEquals("Oslo", hour.getCity());
        // Index 1 is the second hour: 20.7 + 1 = 21.7 °C, at 1765890000 + 3600 = 1765893600.
        assertEquals(21.7, hour.getCurrentTemp(), 0);
        assertEquals(1765893600L, hour.getDt());
        assertEquals("Asia/Tokyo", hour.getTimeZoneModel().getTimeZoneId());
        WeatherDailyModel.WeatherDailyInfo day = copy.getDailyModel().getWeathers().get(1);
        assertEquals(26.9, day.getTempMax(), 0);
        // The second day is 86400 seconds later: 1765890000 + 86400 = 1765976400.
        assertEquals(1765976400L, day.getDt());
        assertEquals(11, day.getWeatherIconID());
    }
}
