/*
 * Carries the hourly forecast as a list of WeatherModel entries and parcels it as a typed list.
 * Each hour is written by WeatherModel.writeToParcel without a class name and read back through
 * WeatherModel.CREATOR.
 */
package com.brinedor.weather.ipc.data.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The hourly forecast, earliest hour first.
 */
public class WeatherHoursModel implements Parcelable {
    private final List<WeatherModel> hourWeatherList;

    public WeatherHoursModel(List<WeatherModel> hourWeatherList) {
        this.hourWeatherList = hourWeatherList;
    }

    public List<WeatherModel> getHourWeatherList() {
        return hourWeatherList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(hourWeatherList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherHoursModel> CREATOR = new Creator<WeatherHoursModel>() {
        @Override
        public WeatherHoursModel createFromParcel(Parcel in) {
            // The reader must name the element CREATOR itself, since the typed list holds no class
            // names; a list written as null comes back null.
            return new WeatherHoursModel(in.createTypedArrayList(WeatherModel.CREATOR));
        }

        @Override
        public WeatherHoursModel[] newArray(int size) {
            return new WeatherHoursModel[size];
        }
    };
}
