/*
 * Pressure units whose value equals the constant name. getList builds the display names in
 * declaration order through WeatherUtils, so position 0 is mmHg and position 3 is mbar.
 */
package com.weather.forecast.weatherchannel.models;

import android.content.Context;

import app.core.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {

    mmHg("mmHg"), //0.1333 kPa
    inHg("inHg"), //3,386 kPa
    hPa("hPa"),
    mbar("mbar");

    protected String value;

    Pressure(String s) {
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
        for (Pressure items : Pressure.values()) {
            list.add(WeatherUtils.getPressureUnitName(context,items));
        }
        return list;
    }

}
