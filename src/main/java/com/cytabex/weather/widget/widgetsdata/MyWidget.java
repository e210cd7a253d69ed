/*
 * Redraws a home-screen weather widget with today's day name and date. It then reads latitude and
 * longitude from a CSV file on external storage and starts two background downloads, one for
 * current weather and one for the daily forecast. Each reply is parsed with Gson on the main
 * thread, written into the RemoteViews kept in an instance field, and pushed to every instance of
 * this provider. onUpdate also sets an hourly repeating alarm that starts MyService, and
 * onDisabled cancels it. The static data list is filled by ReadFile and read by buildUpdate: row 0
 * holds latitude and row 1 longitude.
 */
package com.cytabex.weather.widget.widgetsdata;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;

import com.cytabex.weather.widget.R;
import com.cytabex.weather.widget.extra.CsvFileReader;
import com.cytabex.weather.widget.extra.CsvModel;
import com.cytabex.weather.widget.extra.PreferenceHelper;
import com.cytabex.weather.widget.extra.TempUnitConverter;
import com.cytabex.weather.widget.extra.Util;
import com.cytabex.weather.widget.fileuploadingoperation.FileOperation;
import com.cytabex.weather.widget.models.DailyWeatherModels;
import com.cytabex.weather.widget.models.SingleWeatherModel;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class MyWidget extends AppWidgetProvider {


    /**
     * PendingIntent that starts MyService from the alarm. It stays null until onUpdate or
     * onDisabled builds it.
     */
    private PendingIntent service = null;
    /**
     * buildUpdate sets mContext, remoteViews and fileOperation, and the async tasks' onPostExecute
     * reads them, so buildUpdate must run before either task starts.
     */
    Context mContext;
    RemoteViews remoteViews;
    /**
     * Both tasks share one FileOperation. Each calls UploadModuleInitializeGET and then finish on
     * it. execute() runs tasks one at a time on AsyncTask's default serial executor.
     */
    FileOperation fileOperation;
    /**
     * Receives the daily entries appended from each forecast reply. The widget reads entries 1 to
     * 5.
     */
    ArrayList<DailyWeatherModels.List> forecastList = new ArrayList<>();
    /**
     * Rows parsed from weather.csv. ReadFile replaces this list as a whole.
     */
    public static ArrayList<CsvModel> data = new ArrayList<>();


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        /*Setup the Refresh Time here*/
        final Calendar TIME = Calendar.getInstance();
        // Zeroing minutes, seconds and milliseconds gives the start of the current hour, so
        // 14:37:12.500 becomes 14:00:00.000. That time is already past, so the first alarm fires
        // at once and later ones fire about every hour.
        TIME.set(Calendar.MINUTE, 0);
        TIME.set(Calendar.SECOND, 0);
        TIME.set(Calendar.MILLISECOND, 0);

        // Redraws the widget right away instead of waiting for the first alarm.
        buildUpdate(context);

        final Intent intent = new Intent(context, MyService.class);

        // The PendingIntent is kept in an instance field. Android makes a new provider instance
        // for each broadcast, so onDisabled gets the same PendingIntent again when it is null.
        if (service == null) {
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 and this
            // intent, then replaces it.
            service = PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // RTC does not wake the device, so an hourly tick that falls during sleep is delivered at
        // the next wake-up.
        alarmManager.setRepeating(AlarmManager.RTC,
                TIME.getTime().getTime(),
                AlarmManager.INTERVAL_HOUR, service);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance of the widget is removed.
        super.onDisabled(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the MyService intent must match those used in onUpdate, or cancel()
        // finds no alarm to remove.
        if (service == null)
            service = PendingIntent.getService(context, 0, new Intent(context, MyService.class), 0);
        alarmManager.cancel(service);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * Delegating to super is what routes widget broadcasts to onUpdate, onDisabled and the other
     * callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * Pushes the date fields at once. The two tasks later write weather values into the same
     * remoteViews and push it again, so the date shows before any reply arrives.
     */
    public void buildUpdate(Context context) {
        mContext = context;
        fileOperation = new FileOperation(mContext);

        remoteViews = new RemoteViews(mContext.getPackageName(),
                R.layout.widget_layout);

        Calendar cal = Calendar.getInstance();
        // "EEEE" gives the full day name in the default locale, such as "Monday". "MMMM,dd" gives
        // a value like "March,05".
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM,dd");

        String dayName = dayFormat.format(cal.getTime());
        remoteViews.setTextViewText(R.id.tv_dayname, dayName);
        remoteViews.setTextViewText(R.id.tv_date, dateFormat.format(cal.getTime()));


        ReadFile();
        // If the CSV is missing or empty, no request is made and the widget shows only the date.
        if (data.size() > 0) {
            String currentlat = data.get(0).getStrValue();
            String currentlon = data.get(1).getStrValue();
            Log.e("TAG", "buildUpdate:.... " + currentlat + " >>> " + currentlon);
            // Both tasks receive the same latitude and longitude strings as their two parameters.
            new GetAddData().execute(currentlat, currentlon);
            new GetForecastData().execute(currentlat, currentlon);
        }
        ComponentName thisWidget = new ComponentName(mContext,
                MyWidget.class);

        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        manager.updateAppWidget(thisWidget, remoteViews);

    }

    /**
     * Creates the hidden ".data" folder under the external storage root if it is absent. It reads
     * only when the folder exists or mkdir succeeds. If mkdir fails, data keeps its earlier
     * contents.
     */
    public static void ReadFile() {
        File folder = new File(Environment.getExternalStorageDirectory() + "/.data");
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdir();
        }
        if (success) {
            String csvFile = folder.getAbsolutePath() + "/weather.csv";
            data = CsvFileReader.readCsvFile(csvFile);
        }
    }

    /**
     * Draws one glyph from the weather icon font in white onto a transparent 100×84 bitmap. The
     * glyph is size 45, centred on x=60, with its baseline at y=60.
     */
    public Bitmap buildGlyphBitmap(Context context, String glyph) {
        Bitmap myBitmap = Bitmap.createBitmap(100, 84, Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);
        Paint paint = new Paint();
        // The font is loaded from assets again on every call.
        Typeface weatherFont = Typeface.createFromAsset(context.getAssets(), "fonts/weathericonsfont.ttf");
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(weatherFont);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(45);
        paint.setTextAlign(Paint.Align.CENTER);
        myCanvas.drawText(glyph, 60, 60, paint);
        return myBitmap;
    }

    /**
     * Larger variant of buildGlyphBitmap: a 100×100 bitmap, size 55, centred on x=70 with its
     * baseline at y=90.
     */
    public Bitmap buildLargeGlyphBitmap(Context context, String glyph) {
        Bitmap myBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);
        Paint paint = new Paint();
        Typeface weatherFont = Typeface.createFromAsset(context.getAssets(), "fonts/weathericonsfont.ttf");
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(weatherFont);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(55);
        paint.setTextAlign(Paint.Align.CENTER);
        myCanvas.drawText(glyph, 70, 90, paint);
        return myBitmap;
    }

    /**
     * Fetches current weather. doInBackground runs off the main thread and returns the reply text.
     * onPostExecute runs on the main thread, where the RemoteViews is touched.
     */
    private class GetAddData extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... data) {
            Log.e("TAG", "doInBackground: " + data[0] + " > " + data[1]);
            fileOperation.UploadModuleInitializeGET("http://api.openweathermap.org/data/2.5/weather?" +
                    "lat=" + data[0] + "&lon=" + data[1] + "&cnt=10&appid=YOUR_OPENWEATHERMAP_APP_ID");
            // This value becomes the argument of onPostExecute.
            return fileOperation.finish();
        }

        @Override
        protected void onPostExecute(String data) {
            Log.e("TAG", "onPostExecute: " + data);
            try {
                Gson gson = new Gson();

                // A null or malformed reply, or a missing field, throws. The catch below then
                // leaves the widget as it was.
                SingleWeatherModel singleWeatherInfo = gson.fromJson(data, SingleWeatherModel.class);
                // cod is compared as a string, so only a reply whose cod reads "200" updates the
                // views.
                if (singleWeatherInfo.getCod().equalsIgnoreCase("200")) {
                    JSONObject reader = new JSONObject(data);
                    JSONObject main = reader.getJSONObject("main");
                    // temp is read again through JSONObject and passed to convertToFahrenheit.
                    // intValue truncates toward zero, so 72.9 becomes 72 and -3.7 becomes -3.
                    String newtemp = String.valueOf(TempUnitConverter.convertToFahrenheit(main.getString("temp")).intValue());
                    remoteViews.setTextViewText(R.id.current_temperature, newtemp + "\u00B0");

                    // Calm air has no wind direction in the reply.
                    if (singleWeatherInfo.getWind().getDeg() != null)
                        Double.parseDouble(singleWeatherInfo.getWind().getDeg());
                    double cspeed = Double.parseDouble(singleWeatherInfo.getWind().getSpeed());
                    // Treats speed as metres per second, so 5 m/s × 3.6 = 18 km/h.
                    double kmh=cspeed * 3.6;
                    // String.format uses the default locale, so the result may read "18,00 km/h"
                    // in some locales.
                    String wspeed=String.format("%.2f", kmh) + " km/h";
                    remoteViews.setTextViewText(R.id.tv_mph, wspeed);
                    remoteViews.setTextViewText(R.id.tv_city, singleWeatherInfo.getName());


                    // MyService.getWeatherBG maps the icon code string to a drawable resource.
                    remoteViews.setImageViewResource(R.id.tv_icon_current, MyService.getWeatherBG(mContext, singleWeatherInfo
                            .getWeather()
                            .get(0).
                                    getIcon().toString()));
                    Log.e("TAG", "onPostExecute:=====" + singleWeatherInfo
                            .getWeather()
                            .get(0).
                                    getIcon());

                    ComponentName thisWidget = new ComponentName(mContext,
                            MyWidget.class);

                    AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
                    manager.updateAppWidget(thisWidget, remoteViews);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Fetches the 16-day daily forecast and fills the four day slots. It follows the same
     * threading as GetAddData.
     */
    private class GetForecastData extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... data) {
            Log.e("TAG", "doInBackground: " + data[0] + " >> " + data[1]);

            fileOperation.UploadModuleInitializeGET("http://api.openweathermap.org/data/2.5/forecast/daily?" +
                    "lat=" + data[0] + "&lon=" + data[1] + "&cnt=16&appid=YOUR_OPENWEATHERMAP_APP_ID");
            return fileOperation.finish();
        }

        @Override
        protected void onPostExecute(String data) {
            Log.e("TAG", "onPostExecute: " + data);
            try {
                Gson gson = new Gson();

                DailyWeatherModels dailyWeatherModel = gson.fromJson(data, DailyWeatherModels.class);
                if (dailyWeatherModel.getCod().equalsIgnoreCase("200")) {


                    forecastList.addAll(dailyWeatherModel.getList());
                    // The time zone id stored in preferences decides how Util.formatDate renders
                    // each day.
                    String zoneid = PreferenceHelper.getValue(mContext, "PRF_TIMEZOONE_ID");
                    // dt is in seconds, so ×1000 gives the milliseconds that formatDate takes. For
                    // example, 1700000000 becomes 1700000000000.
                    remoteViews.setTextViewText(R.id.tv_day1, Util.formatDate(Long.parseLong(forecastList.get(1).getDt()) * 1000, "MMM dd, EEEE", zoneid));
                    remoteViews.setTextViewText(R.id.tv_day2, Util.formatDate(Long.parseLong(forecastList.get(2).getDt()) * 1000, "MMM dd, EEEE", zoneid));
                    remoteViews.setTextViewText(R.id.tv_day3, Util.formatDate(Long.parseLong(forecastList.get(3).getDt()) * 1000, "MMM dd, EEEE", zoneid));
                    remoteViews.setTextViewText(R.id.tv_day4, Util.formatDate(Long.parseLong(forecastList.get(4).getDt()) * 1000, "MMM dd, EEEE", zoneid));


                    // Util.getWeatherGlyph maps the icon code to a font glyph, and
                    // buildGlyphBitmap renders it.
                    remoteViews.setImageViewBitmap(R.id.tv_icon1, buildGlyphBitmap(mContext,
                            Util.getWeatherGlyph(mContext, forecastList.get(1).getWeather().get(0).getIcon())));
                    remoteViews.setImageViewBitmap(R.id.tv_icon2, buildGlyphBitmap(mContext,
                            Util.getWeatherGlyph(mContext, forecastList.get(2).getWeather().get(0).getIcon())));
                    remoteViews.setImageViewBitmap(R.id.tv_icon3, buildGlyphBitmap(mContext,
                            Util.getWeatherGlyph(mContext, forecastList.get(3).getWeather().get(0).getIcon())));
                    remoteViews.setImageViewBitmap(R.id.tv_icon4, buildGlyphBitmap(mContext,
                            Util.getWeatherGlyph(mContext, forecastList.get(4).getWeather().get(0).getIcon())));

                    double max_temp1 = Double.parseDouble(forecastList.get(1).getTemp().getMax());
                    // Average of min and max: min 10 and max 20 give 15.
                    double temp1 = (Double.parseDouble(forecastList.get(1).getTemp().getMin()) + max_temp1) / 2;

                    double max_temp2 = Double.parseDouble(forecastList.get(2).getTemp().getMax());
                    double temp2 = (Double.parseDouble(forecastList.get(2).getTemp().getMin()) + max_temp2) / 2;

                    double max_temp3 = Double.parseDouble(forecastList.get(3).getTemp().getMax());
                    double temp3 = (Double.parseDouble(forecastList.get(3).getTemp().getMin()) + max_temp3) / 2;

                    double max_temp4 = Double.parseDouble(forecastList.get(4).getTemp().getMax());
                    double temp4 = (Double.parseDouble(forecastList.get(4).getTemp().getMin()) + max_temp4) / 2;

                    double max_temp5 = Double.parseDouble(forecastList.get(5).getTemp().getMax());
                    // Reads entry 5, so a reply with fewer than six entries throws here. The views
                    // changed above then are not pushed.
                    double temp5 = (Double.parseDouble(forecastList.get(5).getTemp().getMin()) + max_temp5) / 2;

                    // These resource images go to the same views as the glyph bitmaps above. The
                    // RemoteViews applies actions in order, so the resource set last is what
                    // shows.
                    remoteViews.setImageViewResource(R.id.tv_icon1, MyService.getWeatherBG(mContext, forecastList.get(1)
                            .getWeather().get(0)
                            .getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon2, MyService.getWeatherBG(mContext, forecastList.get(2)
                            .getWeather().get(0)
                            .getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon3, MyService.getWeatherBG(mContext, forecastList.get(3)
                            .getWeather().get(0)
                            .getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon4, MyService.getWeatherBG(mContext, forecastList.get(4)
                            .getWeather().get(0)
                            .getIcon().toString()));

                    ComponentName thisWidget = new ComponentName(mContext,
                            MyWidget.class);

                    AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
                    manager.updateAppWidget(thisWidget, remoteViews);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
