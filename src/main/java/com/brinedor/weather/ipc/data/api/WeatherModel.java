/*
 * Holds one reading of the weather, current or hourly, with Celsius temperatures, a Unix time in
 * seconds and the place's time zone, and parcels all of it as flat fields. TimeZoneModel is not
 * Parcelable, so writeToParcel stores only its id string and CREATOR builds a new TimeZoneModel
 * from it. fahrenheit is package-private and also serves WeatherDailyInfo.
 */
package com.brinedor.weather.ipc.data.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The weather at one place and time: the current weather, or one hour of the hourly list.
 * Temperatures are given in Celsius; the Fah getters convert them.
 */
public class WeatherModel implements Parcelable {
    private final String city;
    private final int weatherIconID;
    private final int humidity;
    private final int uvIndexValue;
    private final int realFeelTemp;
    private final double currentTemp;
    private final long dt;
    private final TimeZoneModel timeZoneModel;

    /**
     * @param weatherIconID 1–19, see WidgetProvider.getWeatherIconRes
     * @param dt            Unix time in seconds
     */
    public WeatherModel(String city, int weatherIconID, int humidity, int uvIndexValue, int realFeelTemp,
                        double currentTemp, long dt, TimeZoneModel timeZoneModel) {
        this.city = city;
        this.weatherIconID = weatherIconID;
        this.humidity = humidity;
        this.uvIndexValue = uvIndexValue;
        this.realFeelTemp = realFeelTemp;
        this.currentTemp = currentTemp;
        this.dt = dt;
        this.timeZoneModel = timeZoneModel;
    }

    public String getCity() {
        return city;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public int getHumidity() {
        return humidity;
    }

    public int getUvIndexValue() {
        return uvIndexValue;
    }

    public int getRealFeelTemp() {
        return realFeelTemp;
    }

    public int getRealFeelTempFah() {
        // realFeelTemp is a whole Celsius degree, so the result is rounded back to int: 10 gives
        // 10 × 9 / 5 + 32 = 50.0, returned as 50.
        return (int) Math.round(fahrenheit(realFeelTemp));
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return fahrenheit(currentTemp);
    }

    static double fahrenheit(double celsius) {
        // celsius is a double, so celsius * 9 is a double before the division by 5 and no integer
        // truncation occurs; -40 maps to -40.
        return celsius * 9 / 5 + 32;
    }

    public long getDt() {
        return dt;
    }

    public TimeZoneModel getTimeZoneModel() {
        return timeZoneModel;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(city);
        dest.writeInt(weatherIconID);
        dest.writeInt(humidity);
        dest.writeInt(uvIndexValue);
        dest.writeInt(realFeelTemp);
        dest.writeDouble(currentTemp);
        dest.writeLong(dt);
        // timeZoneModel must be non-null here, because its id is read directly.
        dest.writeString(timeZoneModel.getTimeZoneId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherModel> CREATOR = new Creator<WeatherModel>() {
        @Override
        public WeatherModel createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order: string,
            // four ints, double, long, string.
            return new WeatherModel(in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                    in.readDouble(), in.readLong(), new TimeZoneModel(in.readString()));
        }

        @Override
        public WeatherModel[] newArray(int size) {
            return new WeatherModel[size];
        }
    };
}
