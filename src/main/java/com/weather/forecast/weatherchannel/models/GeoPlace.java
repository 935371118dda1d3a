package com.weather.forecast.weatherchannel.models;

/** A reverse-geocoded place, cached by its coordinates. */
public class GeoPlace {
    public String latitude;
    public String longitude;
    public String full_address_name;
    public String short_address_name;
    public String country_code;
}
