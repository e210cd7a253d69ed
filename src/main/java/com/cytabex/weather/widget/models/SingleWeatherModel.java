/*
 * Holds the current-weather reply once Gson has filled its private fields by their JSON names. The
 * nested Coord, Wind and Weather classes mirror the reply's objects, and the getters only return
 * what was read.
 */
package com.cytabex.weather.widget.models;

import java.util.ArrayList;

/**
 * The current-weather reply, as Gson reads it; every value is kept as a string.
 */
public class SingleWeatherModel {

    /**
     * The reply may send cod as the number 200 or as the string "400"; Gson reads either into this
     * string.
     */
    private String cod;
    private String name;
    private String dt;
    private Coord coord;
    private Wind wind;
    private ArrayList<Weather> weather;

    public String getCod() {
        return cod;
    }

    public String getName() {
        return name;
    }

    public String getDt() {
        return dt;
    }

    public Coord getCoord() {
        return coord;
    }

    public Wind getWind() {
        return wind;
    }

    public ArrayList<Weather> getWeather() {
        return weather;
    }

    public static class Coord {
        private String lat;
        private String lon;

        public String getLat() {
            return lat;
        }

        public String getLon() {
            return lon;
        }
    }

    public static class Wind {
        private String speed;
        /**
         * A calm place's reply leaves this out, so getDeg then returns null.
         */
        private String deg;

        public String getSpeed() {
            return speed;
        }

        public String getDeg() {
            return deg;
        }
    }

    public static class Weather {
        private String icon;

        public String getIcon() {
            return icon;
        }
    }
}
