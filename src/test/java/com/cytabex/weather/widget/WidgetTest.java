/*
 * Checks the widget end to end, with HomeScreen acting as the launcher. Each test saves a
 * location, places the widget, settles the background tasks, may fire the hourly alarm, and reads
 * back the views by their id names. Expected values follow from the fixed places and formulas in
 * stubs/WeatherStub.java.
 */
package com.cytabex.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.cytabex.weather.widget.extra.PreferenceHelper;
import com.cytabex.weather.widget.widgetsdata.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;

/**
 * The widget as a home screen runs it, against the stand-in server in stubs/ (stubs/serve).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Returns null until something has stored the zone.
     */
    private static String zone() {
        return PreferenceHelper.getValue(HomeScreen.context(), "PRF_TIMEZOONE_ID");
    }

    @Test
    public void placingShowsTheDateAtOnceAndSchedulesTheHourlyRefresh() throws Exception {
        int id = HomeScreen.place();
        Map<String, String> shown = HomeScreen.shown(id);
        // These are read before settle, so the day and date must be drawn at once on placing,
        // without waiting for any reply.
        assertEquals(new SimpleDateFormat("EEEE").format(new Date()), shown.get("tv_dayname"));
        assertEquals(new SimpleDateFormat("MMMM,dd").format(new Date()), shown.get("tv_date"));
        // The first alarm must repeat hourly and start MyService, which fireAlarm relies on.
        ScheduledAlarm alarm = shadowOf(HomeScreen.alarms()).getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        assertEquals(MyService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // No location is saved, so nothing is fetched.
        HomeScreen.settle();
        assertEquals("", HomeScreen.shown(id).get("tv_city"));
    }

    @Test
    public void currentWeatherShowsTheNearestPlace() throws Exception {
        HomeScreen.saveLocation("51.51", "-0.13");
        int id = HomeScreen.place();
        HomeScreen.settle();
        Map<String, String> shown = HomeScreen.shown(id);
        assertEquals("London", shown.get("tv_city"));
        // Expecting 52° for 52.7 °F means the fraction is dropped, not rounded.
        assertEquals("52°", shown.get("current_temperature")); // 11.5 °C is 284.65 K and 52.7 °F
        // 4.6 × 3.6 = 16.56, shown with two decimals.
        assertEquals("16.56 km/h", shown.get("tv_mph")); // 4.6 m/s
        assertEquals("bg_04d", shown.get("tv_icon_current"));

        // Cairo is calm: its reply has no wind direction, on placing and on the hourly refresh.
        HomeScreen.saveLocation("30.04", "31.24");
        // This creates a second widget, but HomeScreen applies provider-wide updates to every
        // widget, so id shows Cairo too.
        HomeScreen.place();
        HomeScreen.settle();
        assertEquals("Cairo", HomeScreen.shown(id).get("tv_city"));
        assertEquals("0.00 km/h", HomeScreen.shown(id).get("tv_mph"));
        HomeScreen.fireAlarm();
        HomeScreen.settle();
        assertEquals("Africa/Cairo", zone());
    }

    @Test
    public void hourlyRefreshSavesTheZoneAndShowsTheForecastInIt() throws Exception {
        HomeScreen.saveLocation("40.71", "-74.01");
        int id = HomeScreen.place();
        HomeScreen.settle();
        HomeScreen.fireAlarm();
        HomeScreen.settle();
        assertEquals("America/New_York", zone());

        // A second refresh draws the forecast using the zone the first one saved.
        HomeScreen.fireAlarm();
        HomeScreen.settle();
        Map<String, String> shown = HomeScreen.shown(id);
        // Day n starts at 00:00 UTC n days from now: the evening before in New York. Its mean is
        // 6.3 °C + (n % 5) - 2, and its icon steps on a kind a day from today's 01d.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Day 1 is 6.3 + 1 − 2 = 5.3 °C, which is 41.54 °F and shows as 41°; day 4 is 8.3 °C,
        // which is 46.94 °F and shows as 46°.
        String[] temperatures = {"41°", "43°", "45°", "46°"};
        // Today's 01d is index 0 of the server's icon list, so days 1 to 4 take indexes 1 to 4:
        // 02, 03, 04 and 09.
        String[] icons = {"bg_02d", "bg_03d", "bg_04d", "bg_09d"};
        for (int n = 1; n <= 4; n++) {
            // The date is plusDays(n - 1) because day n's UTC midnight still falls on the previous
            // date in New York.
            assertEquals(DateTimeFormatter.ofPattern("MMM dd, EEEE").format(today.plusDays(n - 1)), shown.get("tv_day" + n));
            assertEquals(temperatures[n - 1], shown.get("tv_weather" + n));
            assertEquals(icons[n - 1], shown.get("tv_icon" + n));
        }
    }

    @Test
    public void removingTheWidgetCancelsTheHourlyRefresh() {
        HomeScreen.place();
        // There is no settle here, so removal must cancel the alarm synchronously.
        HomeScreen.remove();
        assertTrue(shadowOf(HomeScreen.alarms()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void refusedRepliesKeepWhatTheWidgetHad() throws Exception {
        // Latitude 95 is out of range, so both weather requests get a 400 reply and the fields
        // stay empty.
        HomeScreen.saveLocation("95", "0");
        int id = HomeScreen.place();
        HomeScreen.settle();
        HomeScreen.fireAlarm();
        HomeScreen.settle();
        assertEquals("", HomeScreen.shown(id).get("tv_city"));
        assertEquals("", HomeScreen.shown(id).get("tv_day1"));

        // At sea the zone lookup answers ZERO_RESULTS: the saved zone stays.
        PreferenceHelper.setValue(HomeScreen.context(), "PRF_TIMEZOONE_ID", "Asia/Tokyo");
        HomeScreen.saveLocation("0", "-30");
        HomeScreen.fireAlarm();
        HomeScreen.settle();
        // The weather reply names the nearest place however far away it is; only the zone lookup
        // has a 1000 km limit.
        assertEquals("New York", HomeScreen.shown(id).get("tv_city"));
        assertEquals("Asia/Tokyo", zone());
    }
}
