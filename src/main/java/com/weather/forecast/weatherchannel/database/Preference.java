/*
 * Stores the user's saved addresses as one JSON array under WEATHER_LIST in a private preferences
 * file. Every change loads the whole list, edits it, writes it back and then calls
 * WeatherUtils.notifyLocationChanged. The current-location entry is not kept here;
 * ApplicationModules adds it in front.
 */
package com.weather.forecast.weatherchannel.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.weather.forecast.weatherchannel.models.Location.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.WeatherUtils;

public class Preference {

    private static final String PREFS_NAME = "com.droidteam.weather.WEATHER_APP";

    private static final String WEATHER_LIST = "WEATHER_LIST";

    /**
     * Copies the fixed-size Arrays.asList view into a new ArrayList, so callers can add and remove
     * items. Returns an empty list when nothing has been saved yet.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings.contains(WEATHER_LIST)) {
            String jsonFavorites = settings.getString(WEATHER_LIST, null);
            Gson gson = new Gson();
            Address[] addressItems = gson.fromJson(jsonFavorites,
                    Address[].class);
            List<Address> addressList = Arrays.asList(addressItems);
            return new ArrayList<>(addressList);
        } else
            return new ArrayList<>();
    }

    /**
     * Removes only the first address whose formatted address equals the argument. The list is
     * rewritten, and listeners are notified, even when nothing matched.
     */
    public static void removeAddressInDB(Context context, String formatted_address) {

        List<Address> addresses = getAddressList(context);

        if (addresses != null) {
            Address address;
            for (int i = 0; i < addresses.size(); i++) {
                address = addresses.get(i);
                if (address.getFormatted_address().equals(formatted_address)) {
                    addresses.remove(i);
                    break;
                }
            }

            saveDataBase(context, addresses);
        }
    }

    /**
     * positon counts saved addresses only, so it is one lower than the position in
     * ApplicationModules.getAddressList when current location is enabled. An out-of-range value
     * throws IndexOutOfBoundsException.
     */
    public static void removeDataBase(Context context, int positon) {
        List<Address> temp = getAddressList(context);
        if (temp != null) {
            temp.remove(positon);
            saveDataBase(context, temp);
        }
    }

    /**
     * Appends to the end with no duplicate check.
     */
    public static void saveAddress(Context context, Address address) {
        List<Address> temp = getAddressList(context);
        if (temp == null)
            temp = new ArrayList<>();
        temp.add(address);
        saveDataBase(context, temp);
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so a
     * following getAddressList already sees the change.
     */
    private static void saveDataBase(Context context, List<Address> temp) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        String jsonFavorites = gson.toJson(temp);
        editor.putString(WEATHER_LIST, jsonFavorites);
        editor.apply();
        WeatherUtils.notifyLocationChanged(context);
    }
}
