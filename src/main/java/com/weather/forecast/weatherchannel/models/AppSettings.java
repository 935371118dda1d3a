/*
 * Holds the chosen temperature and wind-speed units as strings, defaulting to "C" and the name of
 * WindSpeed.Kmh. The two-argument constructor takes temperature first.
 */
package com.weather.forecast.weatherchannel.models;

public class AppSettings {
    public String temperature = "C";
    public String windSpeed = WindSpeed.Kmh.toString();

    public AppSettings() {

    }

    public AppSettings(String temperature, String windSpeed) {
        this.windSpeed = windSpeed;
        this.temperature = temperature;
    }
}
