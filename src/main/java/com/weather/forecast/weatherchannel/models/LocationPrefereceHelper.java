/*
 * Stores and reads one int, the chosen location position, under the preference key "POSITION"
 * through PreferenceHelper.
 */
package com.weather.forecast.weatherchannel.models;

import android.content.Context;

import com.weather.forecast.weatherchannel.database.PreferenceHelper;

public class LocationPrefereceHelper {
    public void setLocationPosition(int position, Context mContext) {
        PreferenceHelper.saveIntSPR("POSITION", position, mContext);
    }

    public int getLocationPosition(Context mContext) {
        return PreferenceHelper.getIntSPR("POSITION", mContext);
    }
}
