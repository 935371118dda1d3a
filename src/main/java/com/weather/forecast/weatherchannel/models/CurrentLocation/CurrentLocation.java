package com.weather.forecast.weatherchannel.models.CurrentLocation;

import java.util.List;

/** A Google Geocoding reply to a reverse lookup (latlng). */
public class CurrentLocation {
    private List<AddressLocation> results;

    public List<AddressLocation> getResults() {
        return results;
    }
}
