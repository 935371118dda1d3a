/*
 * The conditions at forecast time for one place, filled from the server reply. The getters return
 * the raw values unchanged; units follow the enclosing forecast, and nothing here converts them.
 */
package com.weather.forecast.weatherchannel.models.weather;

import java.io.Serializable;

public class Currently implements Serializable {
    /**
     * summary and icon are the server's words as sent; a string the reply lacks stays null.
     */
    private String summary;
    private String icon;
    private String precipType;
    /** 0..1, kept as the text the server sent. */
    private String precipProbability;
    private double precipIntensity;
    /**
     * A number missing from the reply keeps Java's default 0, so a 0 here cannot be told apart
     * from a real zero.
     */
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public String getPrecipType() {
        return precipType;
    }

    /**
     * Returns text, so parse it before comparing: "0.35" means a 35% chance.
     */
    public String getPrecipProbability() {
        return precipProbability;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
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
}
