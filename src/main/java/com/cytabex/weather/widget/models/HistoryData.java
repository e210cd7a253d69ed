/*
 * Holds a city name with its latitude and longitude, each kept as a string in public, mutable
 * fields.
 */
package com.cytabex.weather.widget.models;

public class HistoryData {
    public String cityName;
    public String cityLat;
    public String cityLog;

    public HistoryData(String cityName, String cityLat, String cityLog) {
        this.cityName = cityName;
        this.cityLat = cityLat;
        this.cityLog = cityLog;
    }
}
