package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherSetModel;

/**
 * Holds the last weather set that came from the main app, one instance per app.
 */
public class WeatherDataManager {
    private static WeatherDataManager instance;

    private WeatherSetModel weatherSetModel;

    public static synchronized WeatherDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherDataManager();
        }
        return instance;
    }

    /**
     * Null before the main app has answered once.
     */
    public WeatherSetModel getWeatherSetModel() {
        return weatherSetModel;
    }

    public void setWeatherSetModel(WeatherSetModel weatherSetModel) {
        this.weatherSetModel = weatherSetModel;
    }
}
