/*
 * Refreshes the home-screen weather widget each time the service is started. buildUpdate writes
 * today's day and date into a RemoteViews, reads the stored coordinates, and starts two background
 * requests, one for current weather and one for a daily forecast. Each reply's handler fills more
 * fields of the same shared RemoteViews and pushes the whole thing to the widget again. The
 * current-weather handler also starts a timezone lookup, which saves a zone id in preferences that
 * the forecast handler reads to format its day labels.
 */
package com.cytabex.weather.widget.widgetsdata;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.cytabex.weather.widget.R;
import com.cytabex.weather.widget.extra.PreferenceHelper;
import com.cytabex.weather.widget.extra.TempUnitConverter;
import com.cytabex.weather.widget.extra.Util;
import com.cytabex.weather.widget.fileuploadingoperation.FileOperation;
import com.cytabex.weather.widget.models.DailyWeatherModels;
import com.cytabex.weather.widget.models.SingleWeatherModel;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service {

    /**
     * Set by buildUpdate and read later by the background tasks, so buildUpdate must run before
     * any of them.
     */
    Context mContext;
    /**
     * Shared by every task; each reply adds its fields to it and then re-sends the whole view, so
     * fields set by an earlier reply stay in place.
     */
    RemoteViews remoteViews;
    FileOperation fileOperation;

    /**
     * Replaced with a fresh list on each successful forecast reply rather than appended to.
     */
    ArrayList<DailyWeatherModels.List> forecastList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start request rebuilds the widget from scratch, using the application context so
        // the tasks do not hold onto a short-lived one.
        buildUpdate(getApplicationContext());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it works only through start requests.
        return null;
    }


    public void buildUpdate(Context context) {
        mContext = context;
        fileOperation = new FileOperation(mContext);

        remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout);

        final Calendar cal = Calendar.getInstance();
        // The day is shown as its full name, and the date as the full month name, a comma and a
        // two-digit day, both in the device's default locale and zone.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM,dd");
        String dayName = dayFormat.format(cal.getTime());
        remoteViews.setTextViewText(R.id.tv_dayname, dayName);
        remoteViews.setTextViewText(R.id.tv_date, dateFormat.format(cal.getTime()));

        // The first stored entry is used as latitude and the second as longitude; with nothing
        // stored, no request is made and the widget shows only the date.
        MyWidget.ReadFile();
        if (MyWidget.data.size() > 0) {
            String currentlat = MyWidget.data.get(0).getStrValue();
            String currentlon = MyWidget.data.get(1).getStrValue();
            Log.e("TAG", "buildUpdate:.... " + currentlat + " >>> " + currentlon);
            // The two requests are started independently, so their replies may arrive and update
            // the widget in either order.
            new GetAddData().execute(currentlat, currentlon);

            new GetForecastData().execute(currentlat, currentlon);
        }


        ComponentName thisWidget = new ComponentName(mContext, MyWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        // This first push shows only the day and date; the weather fields appear when the tasks'
        // handlers push again.
        manager.updateAppWidget(thisWidget, remoteViews);
    }


    /**
     * Returns the reply body as one string, or an empty string if connecting or reading fails,
     * since those errors are logged and swallowed; only an error while closing the stream escapes
     * as an IOException.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);

            // Creating an http connection to communcate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            while ((line = br.readLine()) != null) {
                // readLine strips line breaks, so the lines are joined with no separator; a JSON
                // reply still parses the same way.
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        } catch (Exception e) {
            Log.e("Exception while", e.toString());
        } finally {
            // Either may be null when the request failed before it was opened.
            if (iStream != null) iStream.close();
            if (urlConnection != null) urlConnection.disconnect();
        }
        return data;
    }


    /**
     * Draws one glyph from the bundled weather font onto a 100 by 84 transparent bitmap, in white
     * at size 45, centred on x 60 with its baseline at y 60. The font is loaded from assets again
     * on every call.
     */
    public Bitmap buildGlyphBitmap(Context context, String glyph) {
        Bitmap myBitmap = Bitmap.createBitmap(100, 84, Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);
        Paint paint = new Paint();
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
     * Same as buildGlyphBitmap but on a 100 by 100 bitmap at size 55, centred on x 70 with its
     * baseline at y 90.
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

    // Looks up the drawable named "bg_" + icon code; returns 0 if there is none
    public static int getWeatherBG(Context context, String iconCode) {
        // For icon code "01d" this looks up the drawable named bg_01d; getIdentifier returns 0
        // when no such drawable exists.
        String bgText = "bg_" + iconCode;

        return context.getResources().getIdentifier(bgText, "drawable", context.getPackageName());
    }

    private class GetAddData extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Takes latitude and longitude as its two parameters; the reply string returned by
         * finish() is what onPostExecute parses.
         */
        @Override
        protected String doInBackground(String... params) {

            String url = "http://api.openweathermap.org/data/2.5/weather?lat=" + params[0] + "&lon=" + params[1] + "&cnt=10&appid=YOUR_OPENWEATHERMAP_APP_ID";
            Log.e("TAG", "doInBackground: " + params[0] + " > " + params[1]);
            fileOperation.UploadModuleInitializeGET(url);
            return fileOperation.finish();
        }

        @Override
        protected void onPostExecute(String res) {
            Log.e("TAG", "onPostExecute: " + res);
            try {
                SingleWeatherModel singleWeatherInfo = new Gson().fromJson(res, SingleWeatherModel.class);
                // Only a reply whose code is "200" updates the widget; any other code is ignored
                // without a message.
                if (singleWeatherInfo.getCod().equalsIgnoreCase("200")) {
                    JSONObject reader = new JSONObject(res);
                    JSONObject main = reader.getJSONObject("main");


                    // The temperature is read with a plain JSONObject rather than the Gson model,
                    // then converted and cut to a whole number by intValue().
                    String newtemp = String.valueOf(TempUnitConverter.convertToFahrenheit(main.getString("temp")).intValue());
                    remoteViews.setTextViewText(R.id.current_temperature, newtemp + "°");

                    // Calm air has no wind direction in the reply.
                    double deg = singleWeatherInfo.getWind().getDeg() == null ? 0 : Double.parseDouble(singleWeatherInfo.getWind().getDeg());
                    double cspeed = Double.parseDouble(singleWeatherInfo.getWind().getSpeed());

                    // The speed is treated as metres per second and multiplied by 3.6; a speed of
                    // 5 gives 18.00 km/h, formatted with two decimals in the default locale.
                    double kmSpeed = cspeed * 3.6;
                    String wind = String.format("%.2f", kmSpeed) + " km/h";
                    remoteViews.setTextViewText(R.id.tv_mph, wind);

                    remoteViews.setTextViewText(R.id.tv_city, singleWeatherInfo.getName());
                    // The icon code selects the image through getWeatherBG, so an unknown code
                    // passes resource id 0.
                    remoteViews.setImageViewResource(R.id.tv_icon_current, getWeatherBG(mContext, singleWeatherInfo.getWeather().get(0).getIcon().toString()));

                    GetTimezoneTask timezoneTask = new GetTimezoneTask();
                    // The coordinates and reply time from this reply feed the timezone lookup,
                    // which is started only after the current weather has arrived.
                    timezoneTask.execute(singleWeatherInfo.getCoord().getLat(), singleWeatherInfo.getCoord().getLon(), singleWeatherInfo.getDt());

                    ComponentName thisWidget = new ComponentName(mContext, MyWidget.class);
                    AppWidgetManager manager = AppWidgetManager.getInstance(mContext);

                    // Pushes the whole shared view, so the date set in buildUpdate and any
                    // forecast already filled in are kept.
                    manager.updateAppWidget(thisWidget, remoteViews);
                    Log.e("TAG", "onPostExecute:=====" + singleWeatherInfo.getWeather().get(0).getIcon());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private class GetForecastData extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            // Asks for 16 days of daily forecast for the given latitude and longitude.
            String url = "http://api.openweathermap.org/data/2.5/forecast/daily?lat=" + params[0] + "&lon=" + params[1] + "&cnt=16&appid=YOUR_OPENWEATHERMAP_APP_ID";
            Log.e("TAG", "doInBackground: " + params[0] + " >> " + params[1]);
            fileOperation.UploadModuleInitializeGET(url);
            return fileOperation.finish();
        }

        @Override
        protected void onPostExecute(String res) {
            Log.e("TAG", "onPostExecute: " + res);
            try {
                DailyWeatherModels dailyWeatherModel = new Gson().fromJson(res, DailyWeatherModels.class);
                if (dailyWeatherModel.getCod().equalsIgnoreCase("200")) {
                    // Index 0 of the list is skipped below; entries 1 to 4 fill the four forecast
                    // slots, so a reply with fewer than five days fails inside the try and is only
                    // printed.
                    forecastList = new ArrayList<>();
                    forecastList.addAll(dailyWeatherModel.getList());
                    // The lookup that saves this zone starts only after the current-weather reply
                    // arrives, so the value read here may be the one saved by an earlier refresh.
                    String zoneid = PreferenceHelper.getValue(mContext, "PRF_TIMEZOONE_ID");
                    // The reply time is in seconds and formatDate gets milliseconds; a dt of 86400
                    // becomes 86400000.
                    remoteViews.setTextViewText(R.id.tv_day1, Util.formatDate(Long.parseLong(forecastList.get(1).getDt()) * 1000L, "MMM dd, EEEE", zoneid));
                    remoteViews.setTextViewText(R.id.tv_day2, Util.formatDate(Long.parseLong(forecastList.get(2).getDt()) * 1000L, "MMM dd, EEEE", zoneid));
                    remoteViews.setTextViewText(R.id.tv_day3, Util.formatDate(Long.parseLong(forecastList.get(3).getDt()) * 1000L, "MMM dd, EEEE", zoneid));
                    remoteViews.setTextViewText(R.id.tv_day4, Util.formatDate(Long.parseLong(forecastList.get(4).getDt()) * 1000L, "MMM dd, EEEE", zoneid));

                    remoteViews.setImageViewResource(R.id.tv_icon1, getWeatherBG(mContext, forecastList.get(1).getWeather().get(0).getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon2, getWeatherBG(mContext, forecastList.get(2).getWeather().get(0).getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon3, getWeatherBG(mContext, forecastList.get(3).getWeather().get(0).getIcon().toString()));
                    remoteViews.setImageViewResource(R.id.tv_icon4, getWeatherBG(mContext, forecastList.get(4).getWeather().get(0).getIcon().toString()));


                    double maxtemp1 = Double.parseDouble(forecastList.get(1).getTemp().getMax());
                    double mintemp1 = Double.parseDouble(forecastList.get(1).getTemp().getMin());
                    // Each day's shown temperature is the midpoint of its maximum and minimum; a
                    // max of 20 and a min of 10 give 15.0.
                    double temp1 = (maxtemp1 + mintemp1) / 2;


                    double maxtemp2 = Double.parseDouble(forecastList.get(2).getTemp().getMax());
                    double mintemp2 = Double.parseDouble(forecastList.get(2).getTemp().getMin());
                    double temp2 = (maxtemp2 + mintemp2) / 2;

                    double maxtemp3 = Double.parseDouble(forecastList.get(3).getTemp().getMax());
                    double mintemp3 = Double.parseDouble(forecastList.get(3).getTemp().getMin());
                    double temp3 = (maxtemp3 + mintemp3) / 2;

                    double maxtemp4 = Double.parseDouble(forecastList.get(4).getTemp().getMax());
                    double mintemp4 = Double.parseDouble(forecastList.get(4).getTemp().getMin());
                    double temp4 = (maxtemp4 + mintemp4) / 2;

                    // The midpoint is turned back into a string for the converter, and intValue()
                    // drops the fraction before the degree sign is added.
                    remoteViews.setTextViewText(R.id.tv_weather1, String.valueOf(TempUnitConverter.convertToFahrenheit(String.valueOf(temp1)).intValue()) + "°");
                    remoteViews.setTextViewText(R.id.tv_weather2, String.valueOf(TempUnitConverter.convertToFahrenheit(String.valueOf(temp2)).intValue()) + "°");
                    remoteViews.setTextViewText(R.id.tv_weather3, String.valueOf(TempUnitConverter.convertToFahrenheit(String.valueOf(temp3)).intValue()) + "°");
                    remoteViews.setTextViewText(R.id.tv_weather4, String.valueOf(TempUnitConverter.convertToFahrenheit(String.valueOf(temp4)).intValue()) + "°");

                    ComponentName thisWidget = new ComponentName(mContext, MyWidget.class);
                    AppWidgetManager manager = AppWidgetManager.getInstance(mContext);

                    manager.updateAppWidget(thisWidget, remoteViews);


                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        /**
         * Reads a string from another installed package's shared preferences. It returns null if
         * that package is not found and an empty string if the key is missing.
         */
        public String getPrefDetail(Context context, String packageName, String prefFileName, String key) {

            String data = null;
            Context packageContext = null;
            try {
                packageContext = context.createPackageContext(packageName, 0);
                SharedPreferences preferences = packageContext.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
                data = preferences.getString(key, "");

                Log.e("wallpapaername", data + "");
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("wallpapaername", e.toString());
            }
            return data;
        }
    }

    /**
     * Takes latitude, longitude and a timestamp, and asks the timezone service which zone covers
     * that point at that moment.
     */
    private class GetTimezoneTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... place) {
            // For storing data from web service
            String data = "";
            // All three parts are joined straight into the query string as given, with no
            // encoding.
            final String url = "https://maps.googleapis.com/maps/api/timezone/json?location=" + place[0].toString() + ","
                    + place[1].toString() + "&timestamp=" + place[2].toString() + "&key=" + "YOUR_GOOGLE_API_KEY";
            Log.e("TAG", "doInBackground: " + url);
            try {
                // Fetching the data from web service
                data = downloadUrl(url);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty or malformed reply makes the JSONObject constructor throw, which is caught
            // below, so nothing is saved.
            super.onPostExecute(result);
            Log.e("TAG", "doInBackground: " + result);
            try {
                JSONObject job = new JSONObject(result);

                // When there are no results the stored zone is left as it was; for any other
                // status without a timeZoneId, getString throws before setValue runs.
                if (!job.getString("status").equalsIgnoreCase("ZERO_RESULTS")) {
                    // This saved id is what the forecast handler reads to format its day labels.
                    PreferenceHelper.setValue(mContext, "PRF_TIMEZOONE_ID", job.getString("timeZoneId"));
                    Log.e("TAG", "onPostExecute:timeZoneId " + job.getString("timeZoneId"));

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
