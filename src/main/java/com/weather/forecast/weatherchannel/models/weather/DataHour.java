/*
 * One hour of a forecast as the server sends it. The getters hand back the stored values
 * unconverted, in the enclosing forecast's units.
 */
package com.weather.forecast.weatherchannel.models.weather;

import java.io.Serializable;

public class DataHour implements Serializable {
    /** Unix seconds. */
    private long time;
    private String summary;
    private String icon;
    private String precipType;
    /**
     * Text, like precipProbability in Currently: "0.35" must be parsed to 0.35 before use.
     */
    private String precipProbability;
    private double precipIntensity;
    /**
     * A number missing from the reply keeps 0, which reads the same as a real zero.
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
    private double ozone;

    /**
     * Multiply by 1000 for Java's milliseconds, so 1700003600 becomes 1700003600000. Adding the
     * forecast's offset millis gives the place's local clock time.
     */
    public long getTime() {
        return time;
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

    public double getOzone() {
        return ozone;
    }
}
