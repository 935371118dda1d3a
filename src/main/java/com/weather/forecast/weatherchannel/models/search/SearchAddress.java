package com.weather.forecast.weatherchannel.models.search;

import java.util.List;

/** The server's results for one search text, keyed by its normalized form. */
public class SearchAddress {
    public String key;
    public List<SearchAddressEntity> results;
}
