/*
 * Stand-in for the two web services the widget calls, which cannot be reached here: the
 * OpenWeatherMap current-weather and daily-forecast API (http, port 80) and Google's Time Zone API
 * (https, port 443), both on 127.0.0.1. Every reply is worked out from the request and the places
 * in stubs/places.csv, and holds only the fields the widget reads.
 * Run from the project root by stubs/serve: java stubs/WeatherStub.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeatherStub {

    static final String[] ICONS = {"01", "02", "03", "04", "09", "10", "11", "13", "50"};
    static final char[] PASSWORD = "changeit".toCharArray();

    /** deg is null when the air is calm: the reply then has no wind direction. */
    record Place(String name, double lat, double lon, String zone, double celsius, double wind,
                 Integer deg, String icon) {
    }

    static final List<Place> places = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/places.csv"))) {
            if (line.startsWith("#")) continue;
            String[] f = line.split(",");
            places.add(new Place(f[0], Double.parseDouble(f[1]), Double.parseDouble(f[2]), f[3],
                    Double.parseDouble(f[4]), Double.parseDouble(f[5]), f[6].isEmpty() ? null : Integer.valueOf(f[6]), f[7]));
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        // The appid and units parameters are ignored. OpenWeatherMap answers 401 without a valid
        // appid and gives Celsius for units=metric, while every reply here is in kelvin.
        http.createContext("/data/2.5/weather", e -> answer(e, weather(query(e))));
        http.createContext("/data/2.5/forecast/daily", e -> answer(e, forecast(query(e))));
        http.start();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("stubs/keys/server.p12"), PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The key and timestamp parameters are ignored. Google's Time Zone API answers
        // REQUEST_DENIED without a key and INVALID_REQUEST without a timestamp.
        https.createContext("/maps/api/timezone/json", e -> answer(e, timezone(query(e))));
        https.start();
        System.out.println("WeatherStub: http on 127.0.0.1:80, https on 127.0.0.1:443");
    }

    static Map<String, String> query(HttpExchange e) {
        Map<String, String> q = new HashMap<>();
        String raw = e.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** A status and a JSON body. */
    record Reply(int status, String json) {
    }

    static void answer(HttpExchange e, Reply reply) throws IOException {
        byte[] body = reply.json().getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        e.sendResponseHeaders(reply.status(), body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }

    /** Latitude and longitude, or null when either is missing, not a number or out of range. */
    static double[] coordinates(String lat, String lon) {
        try {
            double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
            return Math.abs(la) <= 90 && Math.abs(lo) <= 180 ? new double[]{la, lo} : null;
        } catch (NullPointerException | NumberFormatException ex) {
            return null;
        }
    }

    static Reply badRequest(Map<String, String> q) {
        return new Reply(400, String.format(Locale.ROOT, "{\"cod\":\"400\",\"message\":\"%s is not a valid location\"}",
                q.get("lat") + "," + q.get("lon")));
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    static Place nearest(double[] c) {
        Place best = null;
        for (Place p : places) {
            if (best == null || km(c[0], c[1], p.lat(), p.lon()) < km(c[0], c[1], best.lat(), best.lon())) best = p;
        }
        return best;
    }

    /** The nearest place's reading, at the coordinates asked for. */
    static Reply weather(Map<String, String> q) {
        double[] c = coordinates(q.get("lat"), q.get("lon"));
        if (c == null) return badRequest(q);
        Place p = nearest(c);
        return new Reply(200, String.format(Locale.ROOT,
                "{\"cod\":200,\"name\":\"%s\",\"coord\":{\"lat\":%.2f,\"lon\":%.2f},\"dt\":%d,\"main\":{\"temp\":%.2f},"
                        + "\"wind\":{\"speed\":%.1f%s},\"weather\":[{\"icon\":\"%s\"}]}",
                p.name(), c[0], c[1], System.currentTimeMillis() / 1000, p.celsius() + 273.15,
                p.wind(), p.deg() == null ? "" : ",\"deg\":" + p.deg(), p.icon()));
    }

    /**
     * cnt days from today at 00:00 UTC. Day d's mean swings from the present temperature by
     * (d % 5) - 2 °C, min and max lie 4 °C below and above it, and the icon steps on a kind a day.
     */
    static Reply forecast(Map<String, String> q) {
        double[] c = coordinates(q.get("lat"), q.get("lon"));
        if (c == null) return badRequest(q);
        Place p = nearest(c);
        int cnt = q.containsKey("cnt") ? Integer.parseInt(q.get("cnt")) : 7;
        long today = System.currentTimeMillis() / 1000 / 86400 * 86400;
        int kind = List.of(ICONS).indexOf(p.icon().substring(0, 2));
        StringBuilder list = new StringBuilder();
        for (int d = 0; d < cnt; d++) {
            double mean = p.celsius() + 273.15 + (d % 5) - 2;
            list.append(d == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"dt\":%d,\"temp\":{\"min\":%.2f,\"max\":%.2f},\"weather\":[{\"icon\":\"%sd\"}]}",
                    today + d * 86400L, mean - 4, mean + 4, ICONS[(kind + d) % ICONS.length]));
        }
        return new Reply(200, "{\"cod\":\"200\",\"cnt\":" + cnt + ",\"list\":[" + list + "]}");
    }

    /** The nearest place's zone when one lies within 1000 km, else ZERO_RESULTS (open sea). */
    static Reply timezone(Map<String, String> q) {
        String[] loc = q.getOrDefault("location", "").split(",");
        double[] c = loc.length == 2 ? coordinates(loc[0], loc[1]) : null;
        if (c == null) return new Reply(400, "{\"status\":\"INVALID_REQUEST\"}");
        Place p = nearest(c);
        if (km(c[0], c[1], p.lat(), p.lon()) > 1000) return new Reply(200, "{\"status\":\"ZERO_RESULTS\"}");
        return new Reply(200, "{\"status\":\"OK\",\"timeZoneId\":\"" + p.zone() + "\"}");
    }
}
