/*
 * Holds one radar option's title, type string, and two int icons, one normal and one active. The
 * constructor takes title before type.
 */
package com.weather.forecast.weatherchannel.models.radar;

public class RadarType {
    public String type;
    public String title;
    public int icon;
    public int iconActive;

    public RadarType(String title, String type, int icon, int iconActive) {
        this.type = type;
        this.title = title;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
