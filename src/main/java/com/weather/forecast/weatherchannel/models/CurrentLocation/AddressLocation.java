/*
 * One entry of a reverse-lookup reply: the full address text and its named parts.
 */
package com.weather.forecast.weatherchannel.models.CurrentLocation;

import java.util.ArrayList;

public class AddressLocation {
    private String formatted_address;
    public ArrayList<Components> address_components;

    public String getFormatted_address() {
        return formatted_address;
    }
}
