package com.cytabex.weather.widget.extra;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Util {

    /**
     * Formats the time with the pattern in the given zone, or in the device's zone when zoneId is
     * null.
     */
    public static String formatDate(long millis, String pattern, String zoneId) {
        // Day and month names follow the device's default locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        if (zoneId != null) {
            // An id TimeZone does not know gives GMT rather than an error.
            format.setTimeZone(TimeZone.getTimeZone(zoneId));
        }
        return format.format(new Date(millis));
    }

    /**
     * The glyph drawn with fonts/weathericonsfont.ttf for an icon code such as "10d": one for each
     * kind of weather, by day and by night; an empty string for an unknown code.
     */
    public static String getWeatherGlyph(Context context, String iconCode) {
        // Only the first two characters are read, so "10d" and "10n" give the same glyph. A null
        // code throws, and so does a code shorter than two characters.
        switch (iconCode.substring(0, 2)) {
            case "01":
                return "\u2600"; // clear
            case "02":
                return "\u263C"; // few clouds
            case "03":
                return "\u2601"; // clouds
            case "04":
                return "\u2592"; // broken clouds
            case "09":
                return "\u2614"; // showers
            case "10":
                return "\u2602"; // rain
            case "11":
                return "\u26A1"; // thunder
            case "13":
                return "\u2744"; // snow
            case "50":
                return "\u224B"; // mist
            default:
                return "";
        }
    }
}
