/*
 * Persists saved addresses, search history, city lists and cached weather in SharedPreferences,
 * mostly as JSON objects keyed by an address id or a location/time key, and reads them back
 * through Gson. Weather reads return null when the stored language differs from the current app
 * language, and callers treat that as a miss. Saved searches live in three stores: result entities
 * keyed by latitude/longitude, plus two indexes that map normalized address names and normalized
 * query texts to that key. searchLocal joins these with the famous and local city lists off the
 * main thread. Static helpers build the address list, with the current location first when it is
 * enabled.
 */
package com.weather.forecast.weatherchannel.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.models.FamousCity;
import com.weather.forecast.weatherchannel.models.LocalCity;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.Location.Geometry;
import com.weather.forecast.weatherchannel.models.Location.Location;
import com.weather.forecast.weatherchannel.models.search.SearchAddress;
import com.weather.forecast.weatherchannel.models.search.SearchAddressEntity;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;
import com.weather.forecast.weatherchannel.service.OngoingNotificationService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import ads.config.AppConfig;

import app.core.LanguageUtils;
import app.core.WeatherUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.functions.Consumer;

public class ApplicationModules {

    /**
     * ADDRESS_SEARCHED holds the search entities. ADDRESS_NAME_SEARCH and ADDRESS_KEY_SEARCH are
     * name-to-key and query-to-key indexes into it. HOURLY_WEATHER_DATA_BY_TIME keys begin with a
     * number that clearOldDataOfHourlyWeather reads as seconds.
     */
    private static final String ADDRESS_SEARCHED = "ADDRESS_SEARCHED";
    private static final String ADDRESS_NAME_SEARCH = "ADDRESS_NAME_SEARCH";
    private static final String ADDRESS_KEY_SEARCH = "ADDRESS_KEY_SEARCH";
    private static final String WEATHER_DATA = "com.weather.forecast.weatherchannelWEATHER_DATA";
    private static final String HOURLY_WEATHER_DATA_BY_TIME = "com.weather.forecast.weatherchannelHOURLY_WEATHER_DATA_BY_TIME";
    private static final String FAMOUS_CITIES = "FAMOUS_CITIES_DATA";
    private static final String LOCAL_CITIES = "LOCAL_CITIES_DATA";

    /**
     * Scans getAddressList, so the current-location entry is included. A name matches an entry's
     * formatted address exactly, and the literal CURRENT_ADDRESS matches the current-location
     * entry whatever its displayed name. The first match in list order wins. Returns null when
     * nothing matches or either argument is null.
     */
    public static Address getAddressByName(Context context, String name) {
        if (context != null && name != null) {
            List<Address> list = getAddressList(context);
            if (list != null && !list.isEmpty()) {
                for (Address address : list) {
                    try {
                        // Formatted-address equality is checked first, so a saved address with
                        // that exact text wins over the current-location rule when it comes
                        // earlier in the list.
                        if (address != null && address.getFormatted_address().equals(name)) {
                            return address;
                        }
                        if (address.isCurrentAddress && name.equals("CURRENT_ADDRESS")) {
                            return address;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the key used for the weather cache and for isFirstAddress. The current-location entry
     * gives CURRENT_ADDRESS; any other entry gives its trimmed formatted address, e.g. " Paris "
     * gives "Paris". Returns an empty string if building fails.
     */
    public static String getAddressId(Address address) {
        try {
            StringBuilder builder = new StringBuilder();
            if (address.isCurrentAddress) {
                builder.append("CURRENT_ADDRESS");
            } else {
                builder.append(address.getFormatted_address());
            }
            return builder.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    /**
     * The current location goes first when enabled: the stored address if it has geometry,
     * otherwise a placeholder named by the current-location string with no geometry. Saved
     * addresses from Preference follow in their stored order. isFirstAddress depends on this
     * ordering.
     */
    public static List<Address> getAddressList(Context context) {
        try {
            List<Address> list = new ArrayList<>();
            if (WeatherUtils.isCurrentLocationEnabled(context)) {
                Address address = getCurrentAddress(context);
                if (address != null && address.getGeometry() != null) {
                    list.add(address);
                } else {
                    // The placeholder keeps a current-location row in the list even before any fix
                    // is stored. It is flagged as current, so getAddressId still maps it to
                    // CURRENT_ADDRESS.
                    address = new Address();
                    address.setFormatted_address(context.getString(R.string.txt_current_location));
                    address.isCurrentAddress = true;
                    list.add(address);
                }
            }
            list.addAll(Preference.getAddressList(context));
            return list;
        } catch (Exception e) {
            // Any failure, including one in Preference, yields an empty list, so the
            // current-location entry is lost as well.
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Reads the stored device-location address. isCurrentAddress is set on every read, so callers
     * can rely on the flag however the object was saved.
     */
    public static Address getCurrentAddress(Context context) {
        try {
            Type type = new TypeToken<Address>() {
            }.getType();
            Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, context);
            if (address != null) {
                address.isCurrentAddress = true;
            }
            return address;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lazily creates the shared instance on first call and returns that same object afterwards.
     */
    public static ApplicationModules getInstants() {
        if (applicationModules == null) applicationModules = new ApplicationModules();
        return applicationModules;
    }

    /**
     * True when addressId equals the id of the first entry of getAddressList. That first entry is
     * CURRENT_ADDRESS whenever current location is enabled. Returns false on an empty list.
     */
    public static boolean isFirstAddress(Context context, String addressId) {
        List<Address> list = getAddressList(context);
        if (!UtilsLib.isEmptyList(list))
            return TextUtils.equals(getAddressId(list.get(0)), addressId);
        return false;
    }

    /**
     * Word-prefix match: the query must start at the beginning of text or right after a space.
     * Example: text "new york" with "york" gives " new york" containing " york", so true. With "ork"
     * it is false. A blank query never matches.
     */
    private boolean isMatch(String text, String query) {
        // Only the query is trimmed, while the text keeps its own spaces. Each inner word of the
        // text is therefore a possible match start.
        query = query.toLowerCase().trim();
        if (TextUtils.isEmpty(query)) {
            return false;
        }
        return (" " + text.toLowerCase()).contains(" " + query);
    }

    /**
     * Prunes the hourly cache on an IO thread. A key is kept when its first underscore-separated
     * segment, read as seconds and multiplied by 1000, is now or later. For example, key "5_x"
     * gives 5000 ms, which is long past, so it is removed. A key whose first segment is not a
     * number throws inside the loop, is not copied and so disappears too. The rebuilt object then
     * replaces the whole stored string.
     */
    @SuppressLint("CheckResult")
    public void clearOldDataOfHourlyWeather(Context context) {
        Observable.create(emitter -> {
            try {
                String s = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
                JSONObject rootObj = new JSONObject(s);
                JSONObject newRootObj = new JSONObject();
                Iterator<String> iterator = rootObj.keys();
                long current = System.currentTimeMillis();
                while (iterator.hasNext()) {
                    try {
                        String main_key = iterator.next();
                        // split takes a regular expression, and the escaped underscore matches a
                        // literal underscore.
                        long dataTime = Long.parseLong(main_key.split("\\_")[0]) * 1000;
                        if (dataTime >= current) {
                            newRootObj.put(main_key, rootObj.getJSONObject(main_key));
                        } else {
                            DebugLog.loge("Remove old data: " + main_key);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                SharedPreference.setString(context, HOURLY_WEATHER_DATA_BY_TIME, newRootObj.toString());
                emitter.onNext(true);
            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
            emitter.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> DebugLog.logd("success: " + aBoolean), throwable -> DebugLog.loge(throwable.getMessage()));
    }

    /**
     * Returns the latitude/longitude-keyed search entities. Gives an empty object when the context
     * is null or the stored text does not parse.
     */
    public JSONObject getAddressSearched(Context context) {
        if (context != null) {
            try {
                String s = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
                return new JSONObject(s);
            } catch (Exception e) {
            }
        }
        return new JSONObject();
    }

    /**
     * An empty stored string or a null context gives a new empty list. Other parse failures are
     * logged and also give an empty list.
     */
    public List<FamousCity> getFamousCities(Context context) {
        if (context != null) {
            try {
                String result = SharedPreference.getString(context, FAMOUS_CITIES, "");
                if (!result.isEmpty()) {
                    List<FamousCity> addresses = new ArrayList<>();
                    if (!result.isEmpty()) {
                        Type type = new TypeToken<List<FamousCity>>() {
                        }.getType();
                        addresses = new Gson().fromJson(result, type);
                    }
                    return addresses;
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Reads with the same key form that saveHourlyWeatherData writes: the string form of location,
     * an underscore, then time_id. Any language mismatch counts as a miss, including an entity
     * saved with no language at all.
     */
    public WeatherEntity getHourlyWeatherData(Context context, Object location, String time_id) {
        if (context != null) {
            try {
                String s = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
                String key = location + "_" + time_id;
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.has(key)) {
                    Type type = new TypeToken<WeatherEntity>() {
                    }.getType();
                    WeatherEntity weatherEntity = new Gson().fromJson(String.valueOf(jsonObject.get(key)), type);
                    if (weatherEntity != null && !TextUtils.equals(weatherEntity.getLanguage(), LanguageUtils.getCurrentLanguage(context))) {
                        DebugLog.logd("Language is different:\nweatherEntity.getLanguage(): " + weatherEntity.getLanguage() + " - app language: " + LanguageUtils.getCurrentLanguage(context));
                        return null;
                    }
                    DebugLog.logd("Exist data for: " + key);
                    return weatherEntity;
                }
                return null;
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Same shape as getFamousCities, but only JsonSyntaxException is caught here, so other
     * exceptions reach the caller.
     */
    public List<LocalCity> getLocalCities(Context context) {
        if (context != null) {
            try {
                String result = SharedPreference.getString(context, LOCAL_CITIES, "");
                if (!result.isEmpty()) {
                    List<LocalCity> addresses = new ArrayList<>();
                    if (!result.isEmpty()) {
                        Type type = new TypeToken<List<LocalCity>>() {
                        }.getType();
                        addresses = new Gson().fromJson(result, type);
                    }
                    return addresses;
                }
            } catch (JsonSyntaxException ignored) {
            }
        }
        return new ArrayList<>();
    }

    /**
     * The stored value is the JSON string that saveWeatherData writes, and String.valueOf returns
     * it for DataUtils.parserObject. An entity with an empty language is accepted. A non-empty
     * language different from the app's returns null. OutOfMemoryError is caught as well and also
     * ends in null, because the whole store is parsed at once.
     */
    public WeatherEntity getWeatherData(Context context, String address_id) {
        if (context != null) {
            try {
                String s = SharedPreference.getString(context, WEATHER_DATA, "{}");
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.has(address_id)) {
                    WeatherEntity weatherEntity = DataUtils.parserObject(String.valueOf(jsonObject.get(address_id)), WeatherEntity.class);
                    if (weatherEntity != null && !TextUtils.isEmpty(weatherEntity.getLanguage()) && !TextUtils.equals(weatherEntity.getLanguage(), LanguageUtils.getCurrentLanguage(context))) {
                        DebugLog.logd("Language is different:\nweatherEntity.getLanguage(): " + weatherEntity.getLanguage() + " - app language: " + LanguageUtils.getCurrentLanguage(context));
                        return null;
                    }
                    DebugLog.logd("Exist data for: " + address_id);
                    return weatherEntity;
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            } catch (OutOfMemoryError e) {
                DebugLog.loge(e);
            }
        }
        return null;
    }

    /**
     * Overwrites the stored famous-city list with the given one; nothing is merged.
     */
    public void insertFamousCity(Context context, List<FamousCity> cities) {
        if (context != null && cities != null) {
            String json = new Gson().toJson(cities);
            DebugLog.logd("cities: " + cities.size());
            SharedPreference.setString(context, FAMOUS_CITIES, json);
        }
    }

    /**
     * Overwrites the stored local-city list with the given one; nothing is merged.
     */
    public void insertLocalCities(Context context, List<LocalCity> cities) {
        if (context != null && cities != null) {
            SharedPreference.setString(context, LOCAL_CITIES, new Gson().toJson(cities));
        }
    }

    /**
     * Returns a cold Observable, so nothing is written until it is subscribed; returns null when
     * context or data is null. Each result is keyed as latitude + "ll" + longitude, e.g. 10.5 and
     * 20.25 give "10.5ll20.25". The entity is stored under that key, and its normalized name is
     * indexed to it. Because the query text data.key is put once per result, the query ends up
     * mapped to the key of the last result.
     */
    public Observable saveAddressSearched(Context context, SearchAddress data) {
        if (context != null && data != null) {
            return Observable.create(emitter -> {
                try {
                    if (data.results != null) {
                        String s = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
                        String address_name_str = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
                        String key_search_str = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");
                        JSONObject rootData = new JSONObject(s);
                        JSONObject address_name_root = new JSONObject(address_name_str);
                        JSONObject key_search_root = new JSONObject(key_search_str);
                        for (int i = 0; i < data.results.size(); i++) {
                            String json = new Gson().toJson(data.results.get(i));
                            StringBuilder key = new StringBuilder();
                            key.append(data.results.get(i).latitude).append("ll").append(data.results.get(i).longitude);
                            // Results with equal coordinates share a key, so a later one replaces
                            // the earlier entity.
                            rootData.put(key.toString().trim(), new JSONObject(json));
                            address_name_root.put(WeatherUtils.normalizeSearchText(data.results.get(i).address_name), key.toString().trim());
                            key_search_root.put(WeatherUtils.normalizeSearchText(data.key), key.toString().trim());
                        }
                        DebugLog.logd("rootData: " + rootData);
                        DebugLog.logd("mapAddressName: " + address_name_root);
                        DebugLog.logd("mapKeySearch: " + key_search_root);
                        SharedPreference.setString(context, ADDRESS_SEARCHED, rootData.toString());
                        SharedPreference.setString(context, ADDRESS_NAME_SEARCH, address_name_root.toString());
                        SharedPreference.setString(context, ADDRESS_KEY_SEARCH, key_search_root.toString());
                    }
                    // Emits true even when data.results is null and nothing was written.
                    emitter.onNext(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
                emitter.onComplete();
            });
        }
        return null;
    }

    /**
     * Stamps the entity with the current time and, when language support is on, with the current
     * language, then stores it under location_time_id. It is stored as a nested JSON object and
     * replaces any earlier entry with that key.
     */
    public void saveHourlyWeatherData(final Context context, Object location, String time_id, WeatherEntity entity) {
        if (context != null && entity != null) {
            try {
                String s = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
                String key = location + "_" + time_id;
                JSONObject jsonObject = new JSONObject(s);
                if (AppConfig.getInstance().isLanguageEnabled()) {
                    String language = LanguageUtils.getCurrentLanguage(context);
                    entity.setLanguage(language);
                }
                entity.setUpdatedTime(System.currentTimeMillis());
                DebugLog.logd("saveWeatherData: " + key);
                String json = new Gson().toJson(entity);
                jsonObject.put(key, new JSONObject(json));
                SharedPreference.setString(context, HOURLY_WEATHER_DATA_BY_TIME, jsonObject.toString());
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Stamps the update time and, when enabled, the language, then rewrites the whole weather
     * store with this address's entry replaced.
     */
    public void saveWeatherData(final Context context, String address_id, WeatherEntity entity) {
        if (context != null && entity != null) {
            try {
                String s = SharedPreference.getString(context, WEATHER_DATA, "{}");
                JSONObject jsonObject = new JSONObject(s);
                DebugLog.loge("saveWeatherData: " + address_id);
                entity.setUpdatedTime(System.currentTimeMillis());
                if (AppConfig.getInstance().isLanguageEnabled()) {
                    entity.setLanguage(LanguageUtils.getCurrentLanguage(context));
                }
                // Stored as a JSON string value rather than a nested object. getWeatherData reads
                // it back through String.valueOf, which works for this form.
                jsonObject.put(address_id, new Gson().toJson(entity));
                SharedPreference.setString(context, WEATHER_DATA, jsonObject.toString());
                // Restarts the ongoing notification only when the save comes from that service
                // itself, the notification is enabled, and address_id is the first address in the
                // list.
                if (context instanceof OngoingNotificationService && WeatherUtils.isOngoingNotificationEnabled(context) && isFirstAddress(context, address_id)) {
                    OngoingNotificationService.start(context);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            } catch (OutOfMemoryError e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * @param list is output parameter
     */
    public void searchAddressHaveBeenSearchedInLocal(Context context, String address, List<Address> list) {
        try {
            JSONObject jsonObject = getAddressSearched(context);
            // The set merges keys reached through both the name index and the query index, so each
            // stored entity is added to list only once.
            HashSet<String> hashSet = new HashSet<>();
            String address_name_str = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
            String key_search_str = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");
            JSONObject address_name_root = new JSONObject(address_name_str);
            JSONObject key_search_root = new JSONObject(key_search_str);
            Iterator<String> iterator = address_name_root.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // The index keys were normalized when saved, and the query is normalized here the
                // same way before matching.
                if (isMatch(key, WeatherUtils.normalizeSearchText(address))) {
                    String temp = address_name_root.getString(key);
                    hashSet.add(temp);
                }
            }
            Iterator<String> key_search_iterator = key_search_root.keys();
            while (key_search_iterator.hasNext()) {
                String key = key_search_iterator.next();
                if (isMatch(key, WeatherUtils.normalizeSearchText(address))) {
                    String temp = key_search_root.getString(key);
                    hashSet.add(temp);
                }
            }
            DebugLog.loge("hashSet: " + hashSet);
            // Results follow HashSet iteration order, not match order.
            for (String key : hashSet) {
                try {
                    Type type = new TypeToken<SearchAddressEntity>() {
                    }.getType();
                    // A key with no stored entity throws JSONException, and only that entry is
                    // skipped.
                    SearchAddressEntity entity = new Gson().fromJson(String.valueOf(jsonObject.getJSONObject(key)), type);
                    Address temp_address = new Address();
                    Location location = new Location(entity.latitude, entity.longitude);
                    temp_address.setFormatted_address(entity.address_name);
                    temp_address.setGeometry(new Geometry(location));
                    list.add(temp_address);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On an IO thread, collects in order the saved-search matches, then famous cities, then local
     * cities whose search_name matches. Duplicates across these sources are kept. The list is
     * delivered on the main thread. On error the listener still gets onSuccess, with an empty
     * list, and every call passes the query the results belong to.
     */
    @SuppressLint("CheckResult")
    public void searchLocal(Context context, String address, SearchLocalListener onHandlerAddress) {
        Observable.create(emitter -> {
            try {
                List<Address> listAddress1 = new ArrayList<>();
                searchAddressHaveBeenSearchedInLocal(context, address, listAddress1);
                List<FamousCity> cities = getFamousCities(context);
                List<LocalCity> localCities = getLocalCities(context);
                for (int i = 0; i < cities.size(); i++) {
                    if (isMatch(cities.get(i).search_name, WeatherUtils.normalizeSearchText(address))) {
                        Address temp_address = new Address();
                        Location location = new Location(cities.get(i).latitude, cities.get(i).longitude);
                        temp_address.setFormatted_address(cities.get(i).address_name);
                        temp_address.setGeometry(new Geometry(location));
                        listAddress1.add(temp_address);
                    }
                }
                for (int i = 0; i < localCities.size(); i++) {
                    if (isMatch(localCities.get(i).search_name, WeatherUtils.normalizeSearchText(address))) {
                        Address temp_address = new Address();
                        Location location = new Location(localCities.get(i).latitude, localCities.get(i).longitude);
                        temp_address.setFormatted_address(localCities.get(i).address_name);
                        temp_address.setGeometry(new Geometry(location));
                        listAddress1.add(temp_address);
                    }
                }
                emitter.onNext(listAddress1);
            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
            emitter.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    if (onHandlerAddress != null) onHandlerAddress.onSuccess(address, (List<Address>) o);
                }, e -> {
                    if (onHandlerAddress != null) onHandlerAddress.onSuccess(address, new ArrayList<>());
                });
    }

    /**
     * Runs the synchronous lookup on an IO thread and hands the result to consumer on the main
     * thread. In RxJava 2 a null passed to onSuccess becomes an error, and the error handler calls
     * consumer.accept(null), so a cache miss also arrives as null.
     */
    public Disposable getWeatherData(Context context, String address_id, Consumer<WeatherEntity> consumer) {
        return Single.create((SingleOnSubscribe<WeatherEntity>) emitter -> {
            emitter.onSuccess(getWeatherData(context, address_id));
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, throwable -> consumer.accept(null));
    }
    private static ApplicationModules applicationModules;

    /**
     * Receives the query string the results belong to, together with the matched addresses.
     */
    public interface SearchLocalListener {
        void onSuccess(String s, List<Address> addressList);
    }
}
