/*
 * Precipitation units whose value equals the constant name. getList turns each constant, in
 * declaration order, into its display name through WeatherUtils, so a list index matches the
 * constant's ordinal.
 */
package com.weather.forecast.weatherchannel.models;

import android.content.Context;

import app.core.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
    mm("mm"),
    in("in");

    protected String value;

    Precipitation(String s) {
        this.value = s;
    }

    public String getValue() {
        return value;
    }

    /*
     * get list name unit
     * */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Precipitation items : Precipitation.values()) {
            list.add(WeatherUtils.getPrecipitationUnitName(context, items));
        }
        return list;
    }
}
