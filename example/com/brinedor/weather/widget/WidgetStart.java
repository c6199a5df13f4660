/*
 * Runs the widget end to end under Robolectric and prints what it shows instead of asserting.
 * MainAppStandIn is installed with a prepared weather set and a Celsius config, and one widget is
 * placed. Every service start the placement queued is fed to a single WeatherClientService. The
 * main looper is then idled so the Messenger reply and the redraw broadcast are handled, and print
 * walks the resulting view tree depth first.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.temperature.weather.MainAppStandIn;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.TimeZoneModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel.WeatherDailyInfo;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Places the widget with the main app's stand-in answering, runs each service start that the
 * widget asks for, and prints what the widget shows.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TimeZoneModel berlin = new TimeZoneModel("Europe/Berlin");
        List<WeatherModel> hours = new ArrayList<>();
        List<WeatherDailyInfo> days = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Hour i lies 3600·i seconds after the first and cools by 1.3 °C a step, from 6.8 down
            // to 2.9; its real-feel value runs 4, 3, 2, 1.
            hours.add(new WeatherModel("Berlin", 2 + 3 * i, 71, 3, 4 - i, 6.8 - 1.3 * i, 1765890000L + 3600 * i, berlin));
            days.add(new WeatherDailyInfo(8.3 + 1.1 * i, 1.5 - i, 1765890000L + 86400 * i, 2 + 4 * i));
        }
        // Entry 0 becomes the current weather, and subList(1, 4) gives the other three as the
        // hourly list, so the current hour is not repeated there.
        WeatherSetModel weather = new WeatherSetModel(hours.get(0), new WeatherHoursModel(hours.subList(1, 4)), new WeatherDailyModel(days));
        new MainAppStandIn(weather, new WeatherConfig(0)).install(app);

        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.weather_widget);
        ServiceController<WeatherClientService> service = Robolectric.buildService(WeatherClientService.class).create();
        Intent started;
        // Loops until the queue is empty, so a start queued while another one runs also reaches
        // the same service instance.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(started).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        print(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId), "");
    }

    private static void print(View view, String indent) {
        // A hidden TextView falls through; being no ViewGroup, it prints only if it is temp.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view.getId() == R.id.temp) {
            System.out.println(indent + "temp: (the current temperature, as a bitmap)");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Only groups with an id add two spaces of indent, so unnamed wrapper groups do
                // not deepen the output.
                print(group.getChildAt(i), indent + (group.getId() == View.NO_ID ? "" : "  "));
            }
        }
    }
}
