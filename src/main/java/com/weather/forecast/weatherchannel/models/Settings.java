package com.weather.forecast.weatherchannel.models;

/**
 * The choices on the first-run screen, saved when Done is tapped. The defaults match the screen's
 * toggles as they are first shown.
 */
public class Settings {
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
}
