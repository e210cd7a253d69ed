/*
 * Walks one widget through its whole life and prints what it shows instead of asserting anything.
 * It places the widget, runs two hourly refreshes with the saved zone printed after each, and then
 * removes it.
 */
package com.cytabex.weather.widget;

import com.cytabex.weather.widget.extra.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the widget as a home screen would, against the stand-in server in stubs/ (see README):
 * stubs/serve mvn -q test -Dtest=WidgetHost -Dlat=51.51 -Dlon=-0.13
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {

    @Test
    public void run() throws Exception {
        String lat = System.getProperty("lat"), lon = System.getProperty("lon");
        // Both properties are needed; with either one missing, no location file is written.
        if (lat != null && lon != null) {
            HomeScreen.saveLocation(lat, lon);
        }
        int id = HomeScreen.place();
        // Settling first lets the background fetches finish and redraw before the views are read.
        HomeScreen.settle();
        System.out.println("Placed: " + HomeScreen.shown(id));
        for (int refresh = 1; refresh <= 2; refresh++) {
            HomeScreen.fireAlarm();
            HomeScreen.settle();
            System.out.println("Hourly refresh " + refresh + ": " + HomeScreen.shown(id));
            System.out.println("PRF_TIMEZOONE_ID: " + PreferenceHelper.getValue(HomeScreen.context(), "PRF_TIMEZOONE_ID"));
        }
        HomeScreen.remove();
        // Removal should leave 0 here, since the disabled broadcast cancels the hourly alarm.
        System.out.println("Alarms left after removing the widget: " + org.robolectric.Shadows.shadowOf(HomeScreen.alarms()).getScheduledAlarms().size());
    }
}
