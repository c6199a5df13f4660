package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The main app's display settings, as it hands them to the widget.
 */
public class WeatherConfig implements Parcelable {
    private final int temperatureUnit;

    /**
     * @param temperatureUnit 0 for Celsius, any other value for Fahrenheit
     */
    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(temperatureUnit);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherConfig> CREATOR = new Creator<WeatherConfig>() {
        @Override
        public WeatherConfig createFromParcel(Parcel in) {
            return new WeatherConfig(in.readInt());
        }

        @Override
        public WeatherConfig[] newArray(int size) {
            return new WeatherConfig[size];
        }
    };
}
