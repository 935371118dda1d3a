/*
 * An approximate position worked out from the device's IP: country, city and coordinates. Only
 * country_code is public; the other fields are read through getters.
 */
package com.weather.forecast.weatherchannel.models;

/** The IP-location reply (ipfind). */
public class LocationNetwork {
    public String country_code;
    private String country;
    private String city;
    private double latitude;
    private double longitude;

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
