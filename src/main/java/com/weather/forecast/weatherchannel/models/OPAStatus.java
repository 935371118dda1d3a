/*
 * Three load states. getEntries returns a single shared, unmodifiable list of them in declaration
 * order, built once when the class loads.
 */
package com.weather.forecast.weatherchannel.models;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum OPAStatus {
    NONE,
    LOADING,
    COMPLETED;

    public static List<OPAStatus> getEntries() {
        return ENTRIES;
    }

    private static final List<OPAStatus> ENTRIES = Collections.unmodifiableList(Arrays.asList(values()));
}
