package com.cytabex.weather.widget.extra;

/**
 * The weather requests send no units parameter, so the service answers in kelvin.
 */
public class TempUnitConverter {

    /**
     * Kelvin to Fahrenheit: 295.15 gives 71.6.
     */
    public static Double convertToFahrenheit(String kelvin) {
        // A null string throws NullPointerException; a non-numeric one throws
        // NumberFormatException.
        return (Double.parseDouble(kelvin) - 273.15) * 9 / 5 + 32;
    }
}
