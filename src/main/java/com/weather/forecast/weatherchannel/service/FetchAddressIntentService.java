package com.weather.forecast.weatherchannel.service;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.core.WeatherUtils;

/**
 * Turns the location LocationService hands over into an address with the platform Geocoder and
 * sends it back through the given ResultReceiver: code 0 with the address and country code, or 1
 * with an empty address when nothing was found.
 */
public class FetchAddressIntentService extends JobIntentService {

    private static final int JOB_ID = 1105;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, FetchAddressIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("com.weather.forecast.weatherchannel.RECEIVER");
        Location location = intent.getParcelableExtra("com.weather.forecast.weatherchannel.LOCATION_DATA_EXTRA");
        if (receiver == null) {
            return;
        }
        String addressText = "";
        String countryCode = "";
        try {
            if (location != null && Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    addressText = WeatherUtils.isShowFullAddress(this) ? getFullAddress(address) : getShortAddress(address);
                    countryCode = address.getCountryCode() == null ? "" : address.getCountryCode();
                }
            }
        } catch (Exception e) {
            // No geocoder backend, no network or bad coordinates: reported as a failure below.
            DebugLog.loge(e);
        }
        deliverResult(receiver, TextUtils.isEmpty(addressText) ? 1 : 0, addressText, countryCode);
    }

    /**
     * The address lines joined with ", ".
     */
    private String getFullAddress(Address address) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.add(address.getAddressLine(i));
        }
        return TextUtils.join(", ", lines);
    }

    /**
     * "&lt;admin area&gt;, &lt;country&gt;", as the network lookup names a place; parts that are
     * missing are left out.
     */
    private String getShortAddress(Address address) {
        List<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(address.getAdminArea())) parts.add(address.getAdminArea());
        if (!TextUtils.isEmpty(address.getCountryName())) parts.add(address.getCountryName());
        return TextUtils.join(", ", parts);
    }

    private void deliverResult(ResultReceiver receiver, int resultCode, String address, String countryCode) {
        Bundle bundle = new Bundle();
        bundle.putString("com.weather.forecast.weatherchannel.RESULT_DATA_KEY", address);
        bundle.putString("com.weather.forecast.weatherchannel.RESULT_DATA_COUNTRY_CODE_KEY", countryCode);
        receiver.send(resultCode, bundle);
    }
}
