/*
 * Feeds the radar screen in a fixed order: start() first sends the unit settings, then the named
 * address and, when one is found, its coordinates. The view must be attached before start(),
 * because loadAddress calls getView() without a null check and the resulting exception is only
 * logged.
 */
package com.weather.forecast.weatherchannel.radar;

import android.content.Context;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.models.AppSettings;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.WindSpeed;

import callbacks.RadarView;

import base.BasePresenter;

import app.core.WeatherUtils;

/**
 * Loads the unit settings and the address shown on the radar screen.
 */

public class RadarPresenter extends BasePresenter<RadarView> {
    private AppSettings settings;

    private double latitude      = 0;
    private double longitude     = 0;

    private String  addressName;
    private String  temperatureUnit = "";
    private String  windSpeedUnit   = "";
    private Context context;

    RadarPresenter(Context context, String addressName) {
        this.context = context;
        this.addressName = addressName;
    }

    @Override
    public void release() {
        super.release();
    }

    void start() {
        loadSettings();
        loadAddress();
    }

    private void loadAddress() {
        try {
            // Any exception here, including one thrown by showAddress, is logged and skips the
            // move.
            Address address = ApplicationModules.getAddressByName(context, addressName);
            getView().showAddress(address);

            if (address != null) {
                latitude = address.getGeometry().getLocation().getLat();
                longitude = address.getGeometry().getLocation().getLng();
                getView().moveRadarToPosition(latitude, longitude);
            }
        }
        catch (Exception e) { DebugLog.loge(e); }
    }

    private void loadSettings() {
        // The temperature unit is one letter, F or C; the wind unit falls back to WindSpeed.Kmh's
        // string when none is saved.
        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        }
        else {
            temperatureUnit = "C";
        }
        windSpeedUnit = SharedPreference.getString(context,
                "WIND_SPEED_UNIT",
                WindSpeed.Kmh.toString());

        settings = new AppSettings(temperatureUnit, windSpeedUnit);
        // Settings are dropped when no view is attached yet.
        if (getView() != null) getView().onSettingsChanged(settings);
    }
}
