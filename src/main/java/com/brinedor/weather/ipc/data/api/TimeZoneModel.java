package com.brinedor.weather.ipc.data.api;

/**
 * The time zone of the place a WeatherModel describes; it crosses inside WeatherModel's parcel.
 */
public class TimeZoneModel {
    private final String timeZoneId;

    /**
     * @param timeZoneId a java.util.TimeZone id, such as "Europe/Berlin"
     */
    public TimeZoneModel(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }
}
