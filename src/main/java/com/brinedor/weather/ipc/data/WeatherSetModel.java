/*
 * Bundles the current weather, the hourly forecast and the daily forecast into one Parcelable, so
 * a single reply can carry all three across processes. writeToParcel writes each part with
 * writeParcelable, which records the class name ahead of the fields. CREATOR reads the parts back
 * in the same order, and that order is the only thing tying the two sides together.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

/**
 * One answer of the main app: the current weather, the hourly list and the daily list.
 */
public class WeatherSetModel implements Parcelable {
    private final WeatherModel weatherModel;
    private final WeatherHoursModel hoursModel;
    private final WeatherDailyModel dailyModel;

    public WeatherSetModel(WeatherModel weatherModel, WeatherHoursModel hoursModel, WeatherDailyModel dailyModel) {
        this.weatherModel = weatherModel;
        this.hoursModel = hoursModel;
        this.dailyModel = dailyModel;
    }

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherHoursModel getHoursModel() {
        return hoursModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(weatherModel, flags);
        dest.writeParcelable(hoursModel, flags);
        dest.writeParcelable(dailyModel, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            // Each part is read with its own class's loader so its class can be found when it is
            // rebuilt; a part written as null comes back null.
            return new WeatherSetModel(in.readParcelable(WeatherModel.class.getClassLoader()),
                    in.readParcelable(WeatherHoursModel.class.getClassLoader()),
                    in.readParcelable(WeatherDailyModel.class.getClassLoader()));
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
