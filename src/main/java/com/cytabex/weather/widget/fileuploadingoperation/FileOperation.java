package com.cytabex.weather.widget.fileuploadingoperation;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET at a time: UploadModuleInitializeGET opens it, finish reads the reply.
 */
public class FileOperation {

    private HttpURLConnection connection;

    /**
     * A plain GET needs nothing from the context.
     */
    public FileOperation(Context context) {
    }

    public void UploadModuleInitializeGET(String url) {
        try {
            // openConnection sends nothing yet. The request goes out when finish asks for the
            // response code. A malformed URL is an IOException here too.
            connection = (HttpURLConnection) new URL(url).openConnection();
        } catch (IOException e) {
            Log.e("FileOperation", e.toString());
            // Makes finish return null instead of reading an earlier connection.
            connection = null;
        }
    }

    /**
     * Returns the reply's body, the error body for an error status, or null when nothing could be
     * read.
     */
    public String finish() {
        if (connection == null) {
            return null;
        }
        try {
            // For a status of 400 and above, getInputStream throws, so the body is read from the
            // error stream instead.
            InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream gives null when the error carries no body.
            if (in == null) {
                return null;
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line breaks, so the body comes back as one line.
                    body.append(line);
                }
            }
            return body.toString();
        } catch (IOException e) {
            Log.e("FileOperation", e.toString());
            return null;
        } finally {
            // Runs on every path past the null check, including a failed read.
            connection.disconnect();
        }
    }
}
