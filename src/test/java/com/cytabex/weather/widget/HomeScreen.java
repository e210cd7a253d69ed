package com.cytabex.weather.widget;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.cytabex.weather.widget.widgetsdata.MyService;
import com.cytabex.weather.widget.widgetsdata.MyWidget;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does a home screen's part for the widget under Robolectric. As a shadow (robolectric.properties)
 * it applies updateAppWidget(ComponentName, views), which Robolectric drops, to every widget of
 * that provider, as a launcher does.
 */
@Implements(AppWidgetManager.class)
public class HomeScreen extends ShadowAppWidgetManager {

    /** Background tasks handed to AsyncTask's own serial executor and not yet done. */
    private static final AtomicInteger pending = new AtomicInteger();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves the location as the other app does: latitude and longitude as two rows. */
    static void saveLocation(String lat, String lon) throws IOException {
        // Each test starts without this file, so a test that does not call saveLocation fetches
        // nothing.
        File folder = new File(Environment.getExternalStorageDirectory(), ".data");
        folder.mkdirs();
        // Overwrites the file, so a second call moves the widget to the new place.
        try (FileWriter out = new FileWriter(new File(folder, "weather.csv"))) {
            // Latitude on the first row, longitude on the second. CsvFileReader keeps the first
            // field of each.
            out.write(lat + "\n" + lon + "\n");
        }
    }

    /**
     * Places the widget (the host calls MyWidget.onUpdate) and returns its id. AsyncTask's tasks
     * still run on its serial executor, counted so that settle knows when they are done.
     */
    static int place() {
        // Every task handed to AsyncTask passes through here. It is counted before being queued,
        // so settle never sees zero while a task waits.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pending.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    // In finally, so a task that throws still counts as done and settle does not
                    // wait out its full limit.
                    pending.decrementAndGet();
                }
            });
        });
        // A second place in one test adds another widget. Updates sent by ComponentName reach
        // every widget of the provider, the first one included.
        return shadowOf(AppWidgetManager.getInstance(context())).createWidget(MyWidget.class, R.layout.widget_layout);
    }

    static AlarmManager alarms() {
        return (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
    }

    /** Fires the first scheduled alarm: starts the service its PendingIntent names. */
    static void fireAlarm() {
        // Throws IndexOutOfBoundsException when no alarm is scheduled.
        PendingIntent operation = shadowOf(alarms()).getScheduledAlarms().get(0).operation;
        // Starts the service directly, with onCreate and then onStartCommand with startId 1; the
        // PendingIntent itself is never sent.
        Robolectric.buildService(MyService.class, shadowOf(operation).getSavedIntent()).create().startCommand(0, 1);
    }

    /** Removes the last widget: the disabled broadcast goes to a new provider instance. */
    static void remove() {
        // Cancelling must not rely on state kept in the provider object that was placed.
        new MyWidget().onReceive(context(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    }

    /** Waits (at most 20 s) until the background tasks are done and their results delivered. */
    static void settle() throws InterruptedException {
        // 1000 rounds of 20 ms make the 20 s limit. On timeout it returns without failing and
        // leaves the assertions to catch it.
        for (int i = 0; i < 1000; i++) {
            // Idle first: results that finished tasks post to the main looper run here and may
            // start new tasks, raising pending again.
            shadowOf(getMainLooper()).idle();
            // Both checks are needed, as a task can be done while its result is still queued on
            // the looper.
            if (pending.get() == 0 && shadowOf(getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** What the widget shows: each TextView's text and the drawable name of each ImageView, by view id. */
    static Map<String, String> shown(int widgetId) {
        Map<String, String> shown = new LinkedHashMap<>();
        collect(shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widgetId), shown);
        return shown;
    }

    private static void collect(View view, Map<String, String> shown) {
        if (view instanceof TextView) {
            // Views whose id has no entry name share the key "" and overwrite each other.
            shown.put(name(view.getId()), ((TextView) view).getText().toString());
        } else if (view instanceof ImageView) {
            // The resource the drawable was made from, so an icon compares by name, such as
            // bg_04d.
            shown.put(name(view.getId()), name(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

    private static String name(int id) {
        // View.NO_ID is -1, so views without an id map to "".
        return id > 0 ? context().getResources().getResourceEntryName(id) : "";
    }
}
