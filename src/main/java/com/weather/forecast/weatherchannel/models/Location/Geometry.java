/*
 * Holds a place's coordinates; being Serializable, it can go into an Intent extra or Bundle along
 * with its Location.
 */
package com.weather.forecast.weatherchannel.models.Location;

import java.io.Serializable;

/** Google Geocoding's geometry: the place's location. */
public class Geometry implements Serializable {
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
