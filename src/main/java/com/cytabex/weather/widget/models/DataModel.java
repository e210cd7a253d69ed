/*
 * Holds a name and an int icon, both public and mutable.
 */
package com.cytabex.weather.widget.models;

public class DataModel {

    public int icon;
    public String name;

    public DataModel(String name, int icon) {
        this.icon = icon;
        this.name = name;
    }
}
