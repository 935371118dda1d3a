package com.weather.forecast.weatherchannel.models;

import sc.a_2;
import sc.b_2;

public enum OPAStatus {
    NONE,
    LOADING,
    COMPLETED;

    public static a_2<OPAStatus> getEntries() {
        return $ENTRIES;
    }

    /**
     * Built once from values(), so it follows declaration order.
     */
    private static final a_2 $ENTRIES = b_2.a(values());
}
