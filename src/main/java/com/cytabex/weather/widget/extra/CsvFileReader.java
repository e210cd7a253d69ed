package com.cytabex.weather.widget.extra;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the saved-location file, one row a line.
 */
public class CsvFileReader {

    /**
     * Returns a row for each line, holding its first comma-separated field trimmed; an empty list
     * when the file is missing or cannot be read.
     */
    public static ArrayList<CsvModel> readCsvFile(String path) {
        ArrayList<CsvModel> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of -1 keeps empty fields, so index 0 always exists: a blank line gives a
                // row holding "", not an error.
                rows.add(new CsvModel(line.split(",", -1)[0].trim()));
            }
        } catch (IOException e) {
            Log.e("CsvFileReader", e.toString());
            // A failure part-way through drops the rows read so far, so callers get all lines or
            // none.
            rows.clear();
        }
        return rows;
    }
}
