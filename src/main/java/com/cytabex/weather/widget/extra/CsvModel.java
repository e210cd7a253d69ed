package com.cytabex.weather.widget.extra;

/**
 * One row of the saved-location file: its first field, trimmed.
 */
public class CsvModel {

    /**
     * Never null from CsvFileReader; empty for a blank line.
     */
    private String strValue;

    public CsvModel(String strValue) {
        this.strValue = strValue;
    }

    public String getStrValue() {
        return strValue;
    }
}
