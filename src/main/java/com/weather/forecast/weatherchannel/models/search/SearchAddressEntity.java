/*
 * One server search hit: place name, country and coordinates.
 */
package com.weather.forecast.weatherchannel.models.search;

public class SearchAddressEntity {
    public String address_name;
    public String country_name;
    public double latitude;
    public double longitude;
}
