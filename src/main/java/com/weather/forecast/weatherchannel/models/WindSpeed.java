/*
 * Wind-speed units whose value equals the constant name. getList builds each display name through
 * WeatherUtils in declaration order, so a list index matches the ordinal, from Mph at 0 to Fts at
 * 4.
 */
package com.weather.forecast.weatherchannel.models;

import android.content.Context;

import app.core.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {
    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value;

    WindSpeed(String s) {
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
        for (WindSpeed items : WindSpeed.values()) {
            list.add(WeatherUtils.getWindSpeedUnitName(context,items));
        }
        return list;
    }
}
