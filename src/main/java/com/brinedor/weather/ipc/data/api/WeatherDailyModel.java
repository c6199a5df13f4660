/*
 * Carries the daily forecast as a list of WeatherDailyInfo entries and moves it across processes
 * as a typed list. Each entry holds one day's high and low in Celsius, a Unix time in seconds and
 * an icon id. The Fahrenheit getters convert on each call through WeatherModel.fahrenheit, so only
 * Celsius is stored or parcelled.
 */
package com.brinedor.weather.ipc.data.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The daily forecast, today first.
 */
public class WeatherDailyModel implements Parcelable {
    private final List<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes a count and then each entry's fields with no class name, so the
        // reading side must name WeatherDailyInfo.CREATOR; a null list is written as count -1, and
        // createTypedArrayList then returns null.
        dest.writeTypedList(weathers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherDailyModel> CREATOR = new Creator<WeatherDailyModel>() {
        @Override
        public WeatherDailyModel createFromParcel(Parcel in) {
            return new WeatherDailyModel(in.createTypedArrayList(WeatherDailyInfo.CREATOR));
        }

        @Override
        public WeatherDailyModel[] newArray(int size) {
            return new WeatherDailyModel[size];
        }
    };

    /**
     * One day: its highest and lowest temperature in Celsius (the Fah getters convert them).
     */
    public static class WeatherDailyInfo implements Parcelable {
        private final double tempMax;
        private final double tempMin;
        private final long dt;
        private final int weatherIconID;

        /**
         * @param dt Unix time in seconds
         */
        public WeatherDailyInfo(double tempMax, double tempMin, long dt, int weatherIconID) {
            this.tempMax = tempMax;
            this.tempMin = tempMin;
            this.dt = dt;
            this.weatherIconID = weatherIconID;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMaxFah() {
            // For example, a high of 26.9 °C gives 26.9 × 9 / 5 + 32 = 80.42.
            return WeatherModel.fahrenheit(tempMax);
        }

        public double getTempMinFah() {
            return WeatherModel.fahrenheit(tempMin);
        }

        public long getDt() {
            return dt;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the argument order that createFromParcel reads: two
            // doubles, a long, then an int.
            dest.writeDouble(tempMax);
            dest.writeDouble(tempMin);
            dest.writeLong(dt);
            dest.writeInt(weatherIconID);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<WeatherDailyInfo> CREATOR = new Creator<WeatherDailyInfo>() {
            @Override
            public WeatherDailyInfo createFromParcel(Parcel in) {
                return new WeatherDailyInfo(in.readDouble(), in.readDouble(), in.readLong(), in.readInt());
            }

            @Override
            public WeatherDailyInfo[] newArray(int size) {
                return new WeatherDailyInfo[size];
            }
        };
    }
}
