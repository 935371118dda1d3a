/*
 * One named part of an address, in long and short form, with its types.
 */
package com.weather.forecast.weatherchannel.models.CurrentLocation;

import java.util.List;

public class Components {
    public String long_name;
    public String short_name;
    public List<String> types;
}
