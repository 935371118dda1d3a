package com.weather.forecast.weatherchannel.models;

/** A city from the bundled Famous_Cities list, searchable by search_name. */
public class FamousCity {
    public String address_name;
    public String search_name;
    public String city_name;
    public String country_name;
    public double latitude;
    public double longitude;
}
