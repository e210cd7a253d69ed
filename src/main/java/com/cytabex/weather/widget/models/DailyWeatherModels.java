package com.cytabex.weather.widget.models;

import java.util.ArrayList;

/**
 * The daily-forecast reply, as Gson reads it; every value is kept as a string.
 */
public class DailyWeatherModels {

    private String cod;
    /**
     * Gson leaves a field null when the reply lacks it, as an error reply may.
     */
    private ArrayList<List> list;

    public String getCod() {
        return cod;
    }

    public ArrayList<List> getList() {
        return list;
    }

    /**
     * One day of the forecast.
     */
    public static class List {
        /**
         * Seconds since the epoch; day 1 starts at 00:00 UTC.
         */
        private String dt;
        private Temp temp;
        /**
         * Weather holds only the icon, so Gson skips the reply's other weather fields.
         */
        private ArrayList<SingleWeatherModel.Weather> weather;

        public String getDt() {
            return dt;
        }

        public Temp getTemp() {
            return temp;
        }

        public ArrayList<SingleWeatherModel.Weather> getWeather() {
            return weather;
        }
    }

    public static class Temp {
        /**
         * In kelvin, as no units parameter is sent.
         */
        private String min;
        private String max;

        public String getMin() {
            return min;
        }

        public String getMax() {
            return max;
        }
    }
}
