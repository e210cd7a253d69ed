package com.cytabex.weather.widget.extra;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps string values in the app's own SharedPreferences.
 */
public class PreferenceHelper {

    private static SharedPreferences preferences(Context context) {
        // One file named after the package and private to the app; every key shares it.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void setValue(Context context, String key, String value) {
        // apply writes to disk in the background, but a getValue straight after already sees the
        // new value.
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * Returns null for a key that was never set.
     */
    public static String getValue(Context context, String key) {
        return preferences(context).getString(key, null);
    }
}
