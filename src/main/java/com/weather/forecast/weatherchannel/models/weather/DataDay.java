/*
 * One day of a forecast as the server sends it. The getters return the stored values without
 * conversion; a number the reply lacks keeps 0 and a string stays null, so a 0 or null may mean
 * "not sent" rather than a real value.
 */
package com.weather.forecast.weatherchannel.models.weather;

import java.io.Serializable;

public class DataDay implements Serializable {
    /** Unix seconds. */
    private long time;
    private long sunriseTime;
    private long sunsetTime;
    private String summary;
    private String icon;
    private String precipType;
    /**
     * Text, like precipProbability in Currently; parse it before doing arithmetic.
     */
    private String precipProbability;
    /** 0..1 (new moon to new moon), kept as the text the server sent. */
    private String moonPhase;
    private double precipIntensity;
    private double temperatureMax;
    private double temperatureMin;
    private double apparentTemperatureMax;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;
    private double ozone;

    /**
     * Multiply by 1000 for the milliseconds that java.util.Date and Calendar take: 1700000000
     * becomes 1700000000000.
     */
    public long getTime() {
        return time;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public String getPrecipType() {
        return precipType;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    /**
     * Parse before use: "0.5" is halfway between new moons, which is the full moon.
     */
    public String getMoonPhase() {
        return moonPhase;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public double getOzone() {
        return ozone;
    }
}
