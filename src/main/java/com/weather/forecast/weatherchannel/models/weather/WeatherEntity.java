package com.weather.forecast.weatherchannel.models.weather;

import java.io.Serializable;

/**
 * A forecast as the backend sends it (Dark Sky JSON: °F, mph, inches, mbar), plus the time it was
 * saved, the language it was asked in and the address it belongs to.
 */
public class WeatherEntity implements Serializable {
    private String latitude;
    private String longitude;
    private String timezone;
    /** Hours from UTC, possibly fractional. */
    private double offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    private long updatedTime;
    private String language;
    private String addressFormatted;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public int getOffsetMillis() {
        return (int) Math.round(offset * 3600000d);
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
