/*
 * Serializable record of a saved place: its formatted text, its geometry, whose location supplies
 * the lat and lng for weather requests, a numeric id, and country and city text. Two boolean flags
 * are kept alongside; isAdView can also be set through the two-argument constructor.
 */
package com.weather.forecast.weatherchannel.models.Location;

import java.io.Serializable;

public class Address implements Serializable {
    private String formatted_address;
    private Geometry geometry;
    private int id;

    /**
     * country_code, country and city start empty rather than null, while formatted_address and
     * geometry stay null until set.
     */
    private String country_code = "";
    private boolean isAdView = false;
    public boolean isCurrentAddress = false;
    public String country = "";
    public String city = "";

    public String getCountry_code() {
        return country_code;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public int getId() {
        return id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public Address() {

    }

    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

}
