package com.weather.forecast.weatherchannel.models.Location;

import java.util.List;

/** A Google Geocoding reply to a search by address. */
public class ResultSearch {
    private List<Address> results;

    public List<Address> getResults() {
        return results;
    }
}
